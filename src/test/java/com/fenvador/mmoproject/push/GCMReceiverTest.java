/*
 * Checks what GCMReceiver does with pushes of the form "title|text|type": which notification it
 * posts, when it posts nothing, the GCM mark it keeps in preferences, the registration id it
 * stores, and which icon host it picks from the package name. Before each test, PushHost.start
 * clears the list of requested URLs and puts in a fresh paused background executor. Most tests
 * then hand an intent to PushHost.deliver, which broadcasts it, starts any services that were
 * asked for, and runs all background work. Only after that do they read the result from the
 * shadowed NotificationManager or the app's preferences.
 */
package com.fenvador.mmoproject.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvador.mmoproject.AmazonActivity;
import com.prime31.IAB.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {
	Application app;
	NotificationManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PushHost.start();
	}

	void push(String key, String value) throws Exception {
		// Passing false broadcasts to every receiver in the manifest, not only firebase-iid's
		// receiver, so GCMReceiver gets the intent.
		PushHost.deliver(app, new Intent(PushHost.RECEIVE).putExtra(key, value), false);
	}

	@Test
	public void pushPostsNotificationThatOpensTheGame() throws Exception {
		// The third field is the type: type 5 gives notification id 5 on channel "5", whose name
		// is "Type 5".
		push("payload", "Hello|Come back|5");
		Notification n = shadowOf(manager).getNotification(5);
		assertEquals("5", n.getChannelId());
		assertEquals("Type 5", manager.getNotificationChannel("5").getName());
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
		// A width of 8 shows that the large icon was loaded from an icon host, since PushHost
		// serves 8-pixel images for URLs containing "icons.example".
		assertEquals(8, n.getLargeIcon().getBitmap().getWidth());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Firing the content intent makes the shadow record the activity start that the next line
		// reads back.
		n.contentIntent.send();
		assertEquals(AmazonActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void urlIsCutFromTheTextAndShownAsBigPicture() throws Exception {
		push("payload", "Hi|Look http://pics.example/big.png now|6");
		Notification n = shadowOf(manager).getNotification(6);
		// Only the URL is removed and the spaces on both sides stay, so the text has two spaces;
		// the 20-pixel picture shows it came from a host other than an icon host.
		assertEquals("Look  now", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(20, ((Bitmap) n.extras.get(Notification.EXTRA_PICTURE)).getWidth());
		push("payload", "Hi|Tap http now|4"); // no picture can be had: the notification still shows
		assertEquals("Tap  now", shadowOf(manager).getNotification(4).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void defaultPostsAndMalformedPayloadsPostNothing() throws Exception {
		push("default", "Hello|Come back|7");
		assertEquals("Hello", shadowOf(manager).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE));
		// Both of these post nothing: one has only two fields and the other has a type that is not
		// a number, so only notification 7 is left and the count is 1.
		push("payload", "Hello|Come back");
		push("payload", "Hello|Come back|x");
		assertEquals(1, shadowOf(manager).size());
	}

	@Test
	public void typeNineMarksGcmAndClearGcmClearsIt() throws Exception {
		// This starts false because preferences begin empty for each Robolectric test; a type-9
		// push sets the mark.
		assertFalse(GCMReceiver.isGCM(app));
		push("payload", "Hello|Come back|9");
		assertTrue(GCMReceiver.isGCM(app));
		GCMReceiver.clearGCM(app);
		assertFalse(GCMReceiver.isGCM(app));
		GCMReceiver.markGCM(app);
		assertTrue(GCMReceiver.isGCM(app));
	}

	@Test
	public void registrationStoresRegId() throws Exception {
		// The REGISTRATION action, not RECEIVE, is what makes the registration_id extra get stored
		// as regId.
		PushHost.deliver(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"), false);
		assertEquals("reg-1", GCMReceiver.getGCMPreferences(app).getString("regId", null));
	}

	@Test
	public void cocPackageTakesItsOwnIconHost() {
		// Only the package name is changed, and that is what makes GCMReceiver use the coc icon
		// host.
		Context coc = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.fenvador.coc";
			}
		};
		// onReceive is called directly, skipping deliver, so finish() is needed to run the icon
		// download that it queued.
		new GCMReceiver().onReceive(coc, new Intent(PushHost.RECEIVE).putExtra("payload", "Hello|Come back|8"));
		PushHost.finish();
		// A request through a proxy carries the full URL, so the server's list holds the host as
		// well as the path.
		assertTrue(PushHost.requests.contains("http://coc-icons.example/icon.jpg"));
	}
}
