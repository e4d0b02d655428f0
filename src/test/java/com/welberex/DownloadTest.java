/*
 * Checks the first launch when the packs are not in the data folder. The activity asks a local
 * server on port 8765 for the download, shows a prompt, and on OK fetches the packs and then shows
 * the logos. Cancel quits the game. A missing server or a redirect to another protocol brings the
 * connection-failed dialog instead. The server's answer is awaited off the UI thread.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.sun.net.httpserver.HttpServer;
import com.welberex.tombslider.R;
import com.welberex.tombslider.TombSliderActivity;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class DownloadTest extends GameTestCase {

	/** Launches without the packs and waits for the dialog that the server's answer brings. */
	private void launchWithoutPacks() throws Exception {
		launch(TombSliderActivity.class);
		await(() -> dialog() != null);
	}

	/** Answers the prompt with OK and waits for the logos; gives the packs in the data folder. */
	private String download() throws Exception {
		launchWithoutPacks();
		// OK starts the download; the logo layout appears only once the packs are in place.
		click(AlertDialog.BUTTON_POSITIVE);
		await(() -> activity.findViewById(R.id.LogoLayoutInMain) != null);
		String[] packs = DATA.list();
		// Sorted so the comparison does not depend on the order in which the folder lists its
		// files.
		Arrays.sort(packs);
		return Arrays.toString(packs);
	}

	@Test
	public void cancelQuitsAndOkDownloadsThePacksThenTheLogosShow() throws Exception {
		// Serves the files under stubs/server over HTTP on port 8765.
		serve(8765, new File("stubs/server"));
		launchWithoutPacks();
		// The prompt is the NeedToDownloadMsg text with its # replaced by 0.
		assertEquals(activity.getString(R.string.NeedToDownloadMsg).replace("#", "0"), message());
		// Cancelling the prompt finishes the activity; the download then runs in a fresh launch.
		dialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
		// With the default English locale, the plain localization.pack is fetched along with the
		// three data packs.
		assertEquals("[data.pack, dataAudio.pack, dataWallpapers.pack, localization.pack]", download());
		assertTrue(FlurryAgent.events.contains("Download {Status=COMPLETE}"));
	}

	@Test
	@Config(qualifiers = "de-w800dp-h480dp-land")
	public void anotherLanguageTakesItsOwnPackOnly() throws Exception {
		serve(8765, new File("stubs/server"));
		// A German screen fetches localization-de.pack and no English localization pack.
		assertEquals("[data.pack, dataAudio.pack, dataWallpapers.pack, localization-de.pack]", download());
	}

	@Test
	public void withoutTheServerTheConnectionFails() throws Exception {
		// Nothing listens on the port here, so the request fails and OK on that dialog quits.
		launchWithoutPacks();
		assertEquals(activity.getString(R.string.ConnectionFailed), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theScreenDoesNotWaitForTheServersAnswer() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		// The handler holds the reply for up to 2 s on the latch, so launch returns before the
		// server has answered.
		server.createContext("/", exchange -> {
			try {
				answer.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		launch(TombSliderActivity.class);
		// No dialog yet, which shows the request does not block the launch on the UI thread.
		assertNull(dialog());
		answer.countDown();
		await(() -> dialog() != null);
		assertEquals(activity.getString(R.string.NeedToDownloadMsg).replace("#", "0"), message());
	}

	@Test
	public void aRedirectToAnotherProtocolIsAFailureNotADownload() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			// The redirect points to https on the same port and path; HttpURLConnection does not
			// follow a redirect that changes protocol, so the 302 itself comes back.
			exchange.getResponseHeaders().add("Location", "https://localhost:8765" + exchange.getRequestURI());
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		launchWithoutPacks();
		assertEquals(activity.getString(R.string.ConnectionFailed), message());
		AlertDialog sizeFailed = dialog();
		// A download started directly after the failed size request hits the same redirect and
		// brings a new failure dialog, not the logos.
		activity.runDownload();
		await(() -> dialog() != sizeFailed);
		assertEquals(activity.getString(R.string.ConnectionFailed), message());
		assertNull(activity.findViewById(R.id.LogoLayoutInMain));
	}
}
