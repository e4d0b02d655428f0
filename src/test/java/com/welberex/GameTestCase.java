/*
 * Runs the game activity under Robolectric on an 800x480 landscape screen and gives its tests
 * shared launch, wait and dialog helpers. Each test starts with no recorded engine calls and no
 * Flurry events, and then calls Start.media(). A test launches the game and then reads what
 * reached the engine through ShadowGameView.calls, using await while the game's other threads
 * work. Teardown stops any local HTTP server and stops the audio system. It also clears two static
 * GameApp fields and deletes the app folder, so no test sees another's packs or objects.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.welberex.engine.ShadowGameView;
import com.welberex.tombslider.Start;
import com.welberex.tombslider.TombSliderActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game on an 800x480 landscape screen, launched as the host launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class GameTestCase {

	/**
	 * Teardown deletes this whole folder, so packs written by one test never reach the next.
	 */
	static final File APP_DIR = new File("/sdcard/android/data/com.welberex.tombslider");
	static final File DATA = new File(APP_DIR, "1.0/TombSlider/data/800x480");
	/**
	 * packs() writes each of these with the text "pack " plus its name, so data.pack holds 14
	 * bytes: 5 for "pack " and 9 for "data.pack".
	 */
	static final String[] PACKS = { "data.pack", "dataAudio.pack", "dataWallpapers.pack", "localization.pack" };

	/**
	 * launch sets controller, activity and view, and serve sets server. Tests read them after
	 * those calls.
	 */
	ActivityController<? extends Test> controller;
	Test activity;
	GameView view;
	HttpServer server;
	/**
	 * The server's handler thread adds to this list while the test thread reads it, so the list is
	 * synchronized.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUpGame() {
		// These lists are static, so entries from an earlier test could otherwise remain and match
		// a later test's checks.
		ShadowGameView.calls.clear();
		FlurryAgent.events.clear();
		Start.media();
	}

	@After
	public void tearDownGame() throws Exception {
		// server is set only by serve, so tests that never serve skip this. stop(0) closes at once
		// without waiting for open exchanges.
		if (server != null) {
			server.stop(0);
		}
		// The audio system is shut down first, then given a command event, and then joined for at
		// most 2000 ms, so its thread does not run into the next test.
		GameApp.getAudioSystem().shutdown();
		com.pelrovia.zge.AudioSystem.postCommandEvent(2, -1);
		GameApp.getAudioSystem().join(2000);
		// Clearing both static fields means the next launch does not find this test's objects
		// there.
		ReflectionHelpers.setStaticField(GameApp.class, "mAudioSystem", null);
		ReflectionHelpers.setStaticField(GameApp.class, "mOpenFeint", null);
		delete(APP_DIR);
	}

	/**
	 * Deletes depth first, so each folder is already empty when its own delete runs. listFiles
	 * gives null for a plain file or a missing path, which skips the loop. A failed delete is
	 * ignored.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	static void packs() throws IOException {
		// The folders must exist before Files.write, which creates each file or overwrites the one
		// already there.
		DATA.mkdirs();
		for (String pack : PACKS) {
			Files.write(new File(DATA, pack).toPath(), ("pack " + pack).getBytes());
		}
	}

	/** Launches the game with its packs in the data folder: through the logos to the game view. */
	Test launch() throws IOException {
		packs();
		return launch(TombSliderActivity.class);
	}

	Test launch(Class<? extends Test> activityClass) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so the
		// game view exists when the next line looks it up.
		controller = Robolectric.buildActivity(activityClass).setup();
		activity = controller.get();
		// The game view is found by id 777. The result is null if the activity holds no view with
		// that id.
		view = activity.findViewById(777);
		return activity;
	}

	static void idle() {
		// Runs every task now queued on the main looper. Code running on other threads does not
		// advance here.
		shadowOf(getMainLooper()).idle();
	}

	/** Waits, idling the main looper, until the condition holds (other threads work meanwhile). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of idling and a 10 ms sleep, so about 5 seconds pass before the
		// condition is given up on.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// The condition is checked again here, so a timeout fails the test instead of returning as
		// if it had passed.
		assertTrue(condition.getAsBoolean());
	}

	static List<String> calls() {
		// Returns a copy, so a caller can iterate over it while engine threads keep adding to the
		// synchronized list.
		return new ArrayList<String>(ShadowGameView.calls);
	}

	static AlertDialog dialog() {
		// Gives null if no dialog has been shown, and then message(), title() and click() throw a
		// NullPointerException.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static void click(int button) {
		// Idles after the click, so work that the click posts to the main looper has run before
		// the test checks.
		dialog().getButton(button).performClick();
		idle();
	}

	static Intent started(Activity activity) {
		// Each call consumes the intent it returns, so a second call gives the next started
		// intent, or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A local server on the port: it keeps each request's path and query, and serves files under root. */
	void serve(int port, final File root) throws IOException {
		// A backlog of 0 lets the system pick its default queue length.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// With no executor set, the handler runs on the server's own thread, not on the test
		// thread.
		server.createContext("/", exchange -> {
			// Keeps the path and the query, for example "/udid?id=device-7".
			requests.add(exchange.getRequestURI().toString());
			File file = new File(root, exchange.getRequestURI().getPath());
			// With root null, new File(null, path) is just the request path, so the response is
			// "ok" with status 200. With a root but no such file the body is still "ok", but the
			// status is 404.
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "ok".getBytes();
			exchange.sendResponseHeaders(root == null || file.isFile() ? 200 : 404, body.length);
			// Closing the response stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
