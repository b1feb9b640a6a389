/*
 * Turns Firebase Cloud Messaging messages into system notifications. onMessageReceived passes each
 * candidate text to sendNotification: the data keys "default" and "message", plus the notification
 * body. sendNotification parses "title|body|type", strips an optional image link and starts a
 * SendNotification task. That task downloads a fixed icon and the optional picture on a worker
 * thread, then posts on the main thread. postNotification posts a plain text notification with a
 * caller-chosen tap intent and no images.
 */
package com.fenvador.mmoproject.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prime31.IAB.R;
import com.fenvador.mmoproject.AmazonActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService  {
	private static final String TAG = "MyFirebaseMsgService";

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData().get("default"));
            sendNotification(remoteMessage.getData().get("message"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The body goes through the same parsing, so one message carrying both parts can post
            // up to three times.
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }

	private void sendNotification(String payload){
		if(payload != null){			
			// The escaped pipe is needed because split takes a regex; texts with fewer than three
			// non-empty leading fields post nothing.
			String[] content = payload.split("\\|");			// title|content|type
	    	if(content != null && content.length >= 3){	    		
	    		String title = content[0];
	    		String txt = content[1];
	    		String type = content[2];
	    		if (txt.contains("http")){
	    			try{
				    	int startPos = txt.indexOf("http");
				    	int endPos = txt.indexOf(" ", startPos);
				    	if(endPos < 0)endPos= txt.length();
						String imageURL = txt.substring(startPos, endPos);
						txt = txt.replace(imageURL, "");	    		    
				    	// The service itself is the Context the task keeps until onPostExecute
				    	// runs.
				    	SendNotification job = new SendNotification(this, title, txt, type);
				    	job.execute(imageURL);
	    			} catch(Exception ex){
						Log.e("edz","sdfsdf", ex);
					}
	    		}else{
	    			SendNotification job = new SendNotification(this, title, txt, type);
			    	// A one-element array holds null, telling doInBackground to fetch only the
			    	// icon.
			    	job.execute(new String[1]);
				}				
	    	}
		}
    }
	
	protected static void postNotification(Intent intentAction, Context context, String title, String txt, String type) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The type names the channel and, below, is the notification id; a non-numeric type
			// makes Integer.valueOf throw, and this method does not catch it.
			mNotificationManager.createNotificationChannel(new NotificationChannel(type, "Type "+type, NotificationManager.IMPORTANCE_DEFAULT));
		}
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(title)
				.setContentText(txt)
				.setContentIntent(pIntent)
				.setAutoCancel(true);	
		
		Notification noti = builder.getNotification();
		noti.defaults = Notification.DEFAULT_ALL;
		mNotificationManager.notify(Integer.valueOf(type), noti);
	}
	
	private static class SendNotification extends AsyncTask<String, Void, Bitmap[]>{
		Context context;
		String title;
		String txt;
		String type;
		
		public SendNotification(Context context, String title, String txt, String type){
			this.context = context;
			this.title = title;
			this.txt = txt;
			this.type = type;
		}
				
		@Override
		protected Bitmap[] doInBackground(String... params) {
			try {
				String iconURL = "http://icons.example/icon.jpg";
				URL url = new URL(iconURL);
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    Bitmap bmp = BitmapFactory.decodeStream(input);
			    input.close();
			    
			    Bitmap bigPic = null;
			    // Both downloads sit in one try, so a failed picture fetch also drops the icon.
			    if (params[0] != null) {
			    	url = new URL(params[0]);
				    connection = (HttpURLConnection) url.openConnection();
				    connection.setDoInput(true);
				    connection.connect();
				    input = connection.getInputStream();
				    bigPic = BitmapFactory.decodeStream(input);
				    input.close();
			    }
			    
			    return new Bitmap[]{bmp, bigPic};
			} catch (Exception e) {
				Log.e("edz","sdfsdf", e);
			}
			// Both entries null: the notification is posted with text only.
			return new Bitmap[2];
		}
		
		@Override
		protected void onPostExecute(Bitmap[] result) {
			super.onPostExecute(result);
			try{
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
				// Re-creating a channel with an existing id does not add a second one, so doing
				// this per message is harmless.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mNotificationManager.createNotificationChannel(new NotificationChannel(type, "Type "+type, NotificationManager.IMPORTANCE_DEFAULT));
				}
				Intent intentAction = new Intent(context, AmazonActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type)
						.setSmallIcon(R.drawable.app_icon)
						.setContentTitle(title)
						.setContentText(txt)
						.setContentIntent(pIntent)
						.setAutoCancel(true)
						
						.setLargeIcon(result[0]);
						
				// The expanded picture style needs the picture to have decoded.
				if(result[1] != null){
					builder.setStyle(new NotificationCompat.BigPictureStyle()
				        .bigPicture(result[1])
				        .setBigContentTitle(title)
				        .setSummaryText(txt));
				}				
					
				Notification noti = builder.getNotification();
				noti.defaults = Notification.DEFAULT_ALL;
				// A non-numeric type throws here and is only logged, so no notification appears.
				mNotificationManager.notify(Integer.valueOf(type), noti);	
			} catch(Exception ex){
				Log.e("edz","sdfsdf", ex);
			}
		}
	}
}
