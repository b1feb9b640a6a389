/*
 * Stands in for the outside world in the tests. It runs a local HTTP server, and the JVM proxy
 * properties send every image request the app makes for any host to that server. It delivers
 * pushes as broadcasts or straight to firebase-iid's receiver, then runs the paused background
 * executor and the main looper until all work is done. The server and the request list are static
 * and shared, so start() must run before each delivery to reset the list and the executor.
 */
package com.fenvador.mmoproject.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The host's part for the start and the tests: the picture hosts, served on this machine through the JVM's HTTP proxy setting, the push service's delivery, and the app's background work run to its end. */
class PushHost {
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** Requested URLs; a picture is 8 pixels wide from an icon host, 20 from any other. */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static HttpServer server;
	static PausedExecutorService executor;

	static void start() throws Exception {
		// The server is created only once per JVM and kept across tests; port 0 lets the system
		// pick a free port.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String url = exchange.getRequestURI().toString();
				requests.add(url);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(url.contains("icons.example") ? 8 : 20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
				// The image is fully encoded before the headers go out, so its exact length can be
				// given as the content length.
				exchange.sendResponseHeaders(200, png.size());
				exchange.getResponseBody().write(png.toByteArray());
				exchange.close();
			});
			server.start();
		}
		// The proxy properties are set again on every start, so plain HttpURLConnection requests
		// to any http host reach this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		requests.clear();
		executor = new PausedExecutorService();
		// AsyncTasks now queue on this executor and do not run until finish() calls runAll.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Runs the background work that the delivered push started, and posts its results on the main thread. */
	static void finish() {
		// The first idle lets main-thread work submit its tasks, runAll does the downloads, and
		// the second idle delivers the results that post notifications.
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a push as the system does: as a broadcast to every receiver that the manifest gives for it, or to firebase-iid's receiver alone; then starts each service that a receiver asked for. */
	static void deliver(Application app, Intent push, boolean firebaseOnly) throws Exception {
		if (firebaseOnly) {
			new FirebaseInstanceIdReceiver().onReceive(app, push);
		} else {
			app.sendBroadcast(push);
		}
		// Idling the main looper is what actually delivers the broadcast to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
		Intent event;
		while ((event = shadowOf(app).getNextStartedService()) != null) {
			// Every service started is built as MyFirebaseMessagingService, whatever the intent
			// names.
			MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1).get();
			// This waits without a time limit, so each started service must stop itself or
			// delivery never returns.
			while (!shadowOf(service).isStoppedBySelf()) {
				Thread.sleep(10);
			}
		}
		finish();
	}
}
