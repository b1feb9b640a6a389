/*
 * Turns incoming push broadcasts into system notifications and keeps a small preferences store for
 * push state. onReceive takes the message text from the "payload" extra. Otherwise saveToLog
 * either stores a registration id under "regId" or reads the text from "default". sendNotif splits
 * the text into title, body and type and removes an optional image link. It then starts a
 * SendNotification task, which downloads images off the main thread and then posts. A type of "9"
 * also sets the "gcm" flag that isGCM, markGCM and clearGCM read and change.
 */
package com.fenvador.mmoproject.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.prime31.IAB.R;
import com.fenvador.mmoproject.AmazonActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMReceiver extends BroadcastReceiver {
	/**
	 * Name of the private preferences file that holds both the "gcm" flag and the stored
	 * registration id.
	 */
	static String PREFERENCES = "gcmPref";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("edz","onReceive: "+context+intent);
		// getExtras() is dereferenced without a check, so the broadcast must carry extras to get
		// past this line.
		if (intent != null) {
			String payload = (String)intent.getExtras().get("payload");
			if (payload != null) {
				sendNotif(context, payload);
			} else {
				Bundle extras = intent.getExtras();
				saveToLog(extras, context);
			}
		}
	}
	
	public static SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * The flag is only the presence of the "gcm" key; the stored value is never read.
	 */
	public static boolean isGCM(Context context) {
		SharedPreferences pref = getGCMPreferences(context);
		Log.i("edz","isGCM: "+pref.contains("gcm"));
		return pref.contains("gcm");
	}
	
	public static void markGCM(Context context) {
		SharedPreferences pref = getGCMPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// commit() writes synchronously, so an isGCM call made after this returns already sees the
		// flag.
		editor.putString("gcm", "gcm");
		editor.commit();
		Log.i("edz","markGCM: "+pref.contains("gcm"));
	}
	
	public static void clearGCM(Context context) {
		SharedPreferences pref = getGCMPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("gcm");
		editor.commit();
		Log.i("edz","clearGCM: "+pref.contains("gcm"));
	}

	protected static void saveToLog(Bundle extras, Context context) {
		// A "registration_id" extra marks a registration reply: the id is saved and no
		// notification is shown.
		String deviceId = (String) extras.get("registration_id");
		
	    if (deviceId != null) {
	    	Log.i("edz","deviceId: "+deviceId);
	    	
	    	SharedPreferences pref = GCMReceiver.getGCMPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("regId", deviceId);
			editor.commit();
	    } else {
	    	// A missing "default" key gives null, which sendNotif ignores.
	    	String payload = (String) extras.get("default");
	    	sendNotif(context, payload);
	    }
	}
	
	private static void sendNotif(Context context, String payload) {
		if(payload != null){
			// split takes a regex, so the pipe is escaped; trailing empty fields are dropped, so
			// "A|B|" yields two parts and is skipped, and fields after the third are ignored.
			String[] content = payload.split("\\|");			// title|content|type
	    	if(content != null && content.length >= 3){	    		
	    		String title = content[0];
	    		String txt = content[1];
	    		String type = content[2];
	    		// The flag is set before any download, so it stays set even if the notification
	    		// later fails.
	    		if("9".equals(type)){
	    			markGCM(context);
	    		}

	    		if (txt.contains("http")){
	    			try{
				    	int startPos = txt.indexOf("http");
				    	int endPos = txt.indexOf(" ", startPos);
				    	if(endPos < 0)endPos= txt.length();
						String imageURL = txt.substring(startPos, endPos);
						txt = txt.replace(imageURL, "");	    		    
				    	SendNotification job = new SendNotification(context, title, txt, type);
				    	job.execute(imageURL);
	    			} catch(Exception ex){
						Log.e("edz","sdfsdf", ex);
					}
	    		}else{
	    			SendNotification job = new SendNotification(context, title, txt, type);
			    	// A one-element array holds null, which makes doInBackground skip the picture
			    	// download.
			    	job.execute(new String[1]);
				}	
	    	}
	    }
	}
	
	/**
	 * Hands one message's text and type to a worker thread; doInBackground returns {icon, picture}
	 * and onPostExecute builds the notification from that pair on the main thread.
	 */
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
				
				if(context.getPackageName().contains("coc"))
					iconURL= "http://coc-icons.example/icon.jpg";
				
				URL url = new URL(iconURL);
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    Bitmap bmp = BitmapFactory.decodeStream(input);
			    input.close();
			    
			    Bitmap bigPic = null;
			    // Both downloads share one try, so a bad picture link also discards the icon.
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
			// Two nulls mean the notification goes out with no large icon and no expanded picture.
			return new Bitmap[2];
		}
		
		@Override
		protected void onPostExecute(Bitmap[] result) {
			super.onPostExecute(result);
			try{
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// The type is both channel id and notification id, so a new message of the same
				// type replaces the one shown.
				String channelId = type;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					NotificationChannel mChannel = new NotificationChannel(channelId, "Type "+channelId, importance);
					mNotificationManager.createNotificationChannel(mChannel);
				}					
					
				Intent intentAction = new Intent(context, AmazonActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAction, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
						.setSmallIcon(R.drawable.app_icon)
						.setContentTitle(title)
						.setContentText(txt)
						.setContentIntent(pIntent)
						.setAutoCancel(true)
						
						.setLargeIcon(result[0]);
						
				// The expanded picture style is used only when the picture decoded.
				if(result[1] != null){
					builder.setStyle(new NotificationCompat.BigPictureStyle()
				        .bigPicture(result[1])
				        .setBigContentTitle(title)
				        .setSummaryText(txt));
				}				
					
				Notification noti = builder.getNotification();
				noti.defaults = Notification.DEFAULT_ALL;
				// Integer.valueOf throws for a non-numeric type such as "promo"; the catch logs it
				// and nothing is shown.
				mNotificationManager.notify(Integer.valueOf(type), noti);	
			} catch(Exception ex){
				Log.e("edz","sdfsdf", ex);
			}
		}
	}

}
