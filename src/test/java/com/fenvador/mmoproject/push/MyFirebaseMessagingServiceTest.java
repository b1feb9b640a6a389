/*
 * Checks MyFirebaseMessagingService together with GCMReceiver, since both receive the same RECEIVE
 * broadcast through PushHost.deliver. The tests cover the default, message and notification-body
 * keys, the static postNotification call with a caller-given intent, and the manifest route that
 * takes the token event to MyInstanceIDService. Each test reads the posted notifications from the
 * shadowed NotificationManager after delivery has run all services and background work.
 */
package com.fenvador.mmoproject.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenvador.mmoproject.AmazonActivity;
import com.prime31.IAB.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	Application app;
	NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PushHost.start();
	}

	@Test
	public void dataDefaultAndMessageEachPostANotification() throws Exception {
		// A single broadcast carries two payloads, each with its own type, so two notifications
		// with ids 11 and 12 are expected.
		PushHost.deliver(app, new Intent(PushHost.RECEIVE)
				.putExtra("default", "First|one|11")
				.putExtra("message", "Second|see http://pics.example/p.png|12"), false);
		Notification first = shadowOf(manager).getNotification(11);
		Notification second = shadowOf(manager).getNotification(12);
		// GCMReceiver hears the same broadcast and posts default first; the service's own comes after it, on the same channel.
		assertEquals("11", first.getChannelId());
		assertEquals("First", first.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("one", first.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
		assertEquals(8, first.getLargeIcon().getBitmap().getWidth());
		assertEquals("Second", second.extras.getCharSequence(Notification.EXTRA_TITLE));
		// The URL in the message text is what makes a big picture appear.
		assertNotNull(second.extras.get(Notification.EXTRA_PICTURE));
		second.contentIntent.send();
		assertEquals(AmazonActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationBodyPostsEvenWithNoPicture() throws Exception {
		// With gcm.n.e set, the text arrives under the notification body key instead of a data
		// key; "see http" holds no loadable URL, so no picture can be fetched.
		PushHost.deliver(app, new Intent(PushHost.RECEIVE)
				.putExtra("gcm.n.e", "1")
				.putExtra("gcm.notification.body", "Body|see http|13"), false);
		assertEquals("Body", shadowOf(manager).getNotification(13).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void postNotificationOpensTheGivenIntent() throws Exception {
		// This is called directly with no broadcast, and the last argument becomes both the
		// notification id and the channel id.
		MyFirebaseMessagingService.postNotification(new Intent("open.it"), app, "Title", "text", "14");
		Notification n = shadowOf(manager).getNotification(14);
		assertEquals("14", n.getChannelId());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		// The shadow gives back the intent wrapped in the PendingIntent, which shows the caller's
		// intent is used as it was given.
		assertEquals("open.it", shadowOf(n.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void tokenEventStartsInstanceIdService() {
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
		// The manifest must route the token event to MyInstanceIDService; starting that service
		// then only has to finish without throwing.
		ResolveInfo resolved = app.getPackageManager().resolveService(event, 0);
		assertEquals(MyInstanceIDService.class.getName(), resolved.serviceInfo.name);
		Robolectric.buildService(MyInstanceIDService.class, event).create().startCommand(0, 1);
	}
}
