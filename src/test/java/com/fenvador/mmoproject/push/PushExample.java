/*
 * Delivers one push built from system properties the same way the tests do, then prints each
 * active notification and the GCM preferences, so the app's handling can be seen without writing
 * any assertions.
 */
package com.fenvador.mmoproject.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the push service's part and prints what the app did with it.
 * mvn test -Dtest=PushExample -Dpush='title|text|type' [-Dkey=payload|default|message|registration_id] [-Dvia=fcm]
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	@Test
	public void push() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String key = System.getProperty("key", "payload");
		// A registration_id key means a registration intent, so the value is stored as the id
		// instead of being parsed as "title|text|type".
		String action = "registration_id".equals(key) ? "com.google.android.c2dm.intent.REGISTRATION" : PushHost.RECEIVE;
		// The default push contains a URL, so a run with no properties shows both a large icon and
		// a big picture.
		Intent push = new Intent(action).putExtra(key, System.getProperty("push", "Hello|Come back http://pics.example/big.png|5"));
		PushHost.start();
		// With via=fcm, only firebase-iid's receiver gets the push, so GCMReceiver stays silent.
		PushHost.deliver(app, push, "fcm".equals(System.getProperty("via")));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			Notification n = posted.getNotification();
			// getComponent assumes every content intent names an explicit activity; an implicit
			// one would throw here.
			System.out.println("notification " + posted.getId() + ": channel " + n.getChannelId()
					+ ", title '" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "', text '" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ "', large icon " + (n.getLargeIcon() != null)
					+ ", big picture " + (n.extras.get(Notification.EXTRA_PICTURE) != null)
					+ ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
		System.out.println("gcmPref: " + GCMReceiver.getGCMPreferences(app).getAll());
	}
}
