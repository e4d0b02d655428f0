/*
 * Checks the activity and GameView under Robolectric. It covers the platform and data folder at
 * create, the resolution check, the two logos, how queued input reaches the engine on each frame,
 * the data pack chosen from texture extensions, pause and resume, the back-key prompt, text
 * editing, the loading screen, rating, alerts, APK install and shutdown. Engine calls are read
 * from the recorded call log, and frames are drawn on the test thread through Start's renderer
 * helpers.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.welberex.tombslider.R;
import com.welberex.tombslider.Start;
import com.welberex.tombslider.TombSliderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class GameTest extends GameTestCase {

	private int background(int id) {
		// Returns the resource id the view's background was made from, so drawables compare as R
		// values.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void launchPicksThePlatformAndShowsTheLogo() throws Exception {
		// The packs are placed before create, so the game skips the download and goes straight to
		// the logos.
		packs();
		controller = Robolectric.buildActivity(TombSliderActivity.class).create();
		activity = controller.get();
		assertEquals(1, com.welberex.Test.mPlatformType);
		// The data folder is the pack folder's path with a trailing slash.
		assertEquals(DATA.getPath() + "/", activity.getDataFolder());
		assertEquals(View.VISIBLE, visibility(R.id.LogoLayoutInMain));
		// No GameView exists while the first logo shows.
		assertNull(activity.findViewById(777));
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-port")
	public void aScreenBelowTheFirstResolutionIsRefused() {
		launch(TombSliderActivity.class);
		assertEquals(activity.getString(R.string.wrong_resolution_message), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bothLogosFadeThenTheGameStarts() throws Exception {
		packs();
		controller = Robolectric.buildActivity(TombSliderActivity.class).create();
		activity = controller.get();
		assertEquals(R.drawable.logo_welberex, background(R.id.LogoLayoutInMain));
		// Start and resume carry the sequence through the second logo, hide the logo layout, show
		// the load_game background and create the game view.
		controller.start().resume().visible();
		assertEquals(R.drawable.logo_fridays, background(R.id.LogoLayoutInMain));
		assertEquals(View.GONE, visibility(R.id.LogoLayoutInMain));
		assertEquals(R.drawable.load_game, background(R.id.BlackBackground));
		assertNotNull(activity.findViewById(777));
	}

	@Test
	public void aTapOnTheLogoSkipsToTheGame() throws Exception {
		packs();
		controller = Robolectric.buildActivity(TombSliderActivity.class).create();
		activity = controller.get();
		// A touch on the logo skips the fades: the progress bar shows and the game view exists at
		// once.
		activity.findViewById(R.id.LogoLayoutInMain).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, visibility(R.id.LogoProgressBarInMain));
		assertNotNull(activity.findViewById(777));
	}

	@Test
	public void eachFrameHandsQueuedInputToTheEngine() throws Exception {
		launch();
		GLSurfaceView.Renderer renderer = Start.surface(view, Start.EXTENSIONS);
		// The first frame makes no engine call; nativeInit comes with the second.
		Start.frames(renderer, 1);
		assertTrue(calls().isEmpty());
		Start.frames(renderer, 1);
		assertEquals(DATA.getPath() + "/", calls().get(0).split(", ")[1]);
		// The four pack descriptors passed to nativeInit have lengths 14, 22, 19 and 24 bytes.
		assertTrue(calls().get(0).endsWith("pack of 14 bytes, pack of 22 bytes, pack of 19 bytes, pack of 24 bytes, 1, 4)"));
		assertEquals("nativeResize(800, 480, 800, 480, 0, 0)", calls().get(1));
		assertEquals("nativeUpdate()", calls().get(2));

		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		Start.frames(renderer, 1);
		// Within one frame, key events go before touch events and nativeUpdate comes last. Only
		// the back key's up event (action 1, key code 4) is forwarded; the A key's is not.
		assertEquals("[nativeOnKeyEvent(1, 4, 0), nativeOnTouchEvent(0, 10.0, 20.0), nativeUpdate()]",
				calls().subList(3, calls().size()).toString());
	}

	@Test
	public void theTextureTypeChoosesTheDataPack() throws Exception {
		launch();
		// PVRTC wins when it appears with ETC1 and S3TC, S3TC wins over ETC1 alone, and with no
		// known extension the base name stays.
		String[][] cases = {
				{ "GL_OES_compressed_ETC1_RGB8_texture", "data_etc" },
				{ "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc GL_EXT_texture_compression_s3tc", "data_pvrtc" },
				{ "GL_AMD_compressed_ATC_texture", "data_atc" },
				{ Start.EXTENSIONS, "data_dxt" },
				{ "GL_OES_depth24", "data" } };
		for (String[] c : cases) {
			// Creating the surface again re-reads the extensions, so each case starts fresh.
			Start.surface(view, c[0]);
			assertEquals(c[1], view.getDataPackName("data"));
		}
	}

	@Test
	public void pauseAndResumeReinitializeTheEngine() throws Exception {
		launch();
		GLSurfaceView.Renderer renderer = Start.surface(view, Start.EXTENSIONS);
		Start.frames(renderer, 2);
		controller.pause();
		assertTrue(calls().contains("nativeOnPause()"));
		// Resume calls nativeOnResume and requests audio focus with AUDIOFOCUS_GAIN.
		controller.resume();
		assertEquals("nativeOnResume()", calls().get(calls().size() - 1));
		AudioManager audio = activity.getSystemService(AudioManager.class);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
		// The first frame after resume adds no call; the next one runs nativeInit again, so there
		// are two in all.
		Start.frames(renderer, 1);
		assertEquals("nativeOnResume()", calls().get(calls().size() - 1));
		Start.frames(renderer, 1);
		assertEquals(2, calls().stream().filter(call -> call.startsWith("nativeInit")).count());
	}

	@Test
	public void theBackKeyAsksBeforeExiting() throws Exception {
		launch();
		// The back key pauses the engine while the confirm dialog shows; the negative button
		// resumes it and the game goes on.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.confirm_message), message());
		assertEquals("nativeOnPause()", calls().get(calls().size() - 1));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("nativeOnResume()", calls().get(calls().size() - 1));
		assertFalse(activity.isFinishing());
		// onBackPressed brings the same dialog, and the positive button finishes the activity.
		activity.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editedTextReachesTheEngineOnTheNextFrame() throws Exception {
		launch();
		GLSurfaceView.Renderer renderer = Start.surface(view, Start.EXTENSIONS);
		Start.frames(renderer, 2);
		view.showEditText();
		// The edit field is shown through the UI thread, so the looper is idled before it is
		// checked.
		idle();
		EditText edit = activity.findViewById(R.id.EditText);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		edit.setText("Tomb");
		// Both changes land before one frame; only the last text reaches the engine.
		edit.setText("Tomb Raider");
		Start.frames(renderer, 1);
		assertTrue(calls().contains("nativeOnTextEdited(Tomb Raider)"));
		assertFalse(calls().contains("nativeOnTextEdited(Tomb)"));
		view.hideEditText();
		idle();
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void loadingProgressThenTheGameScreen() throws Exception {
		launch();
		// A value of 0.5 becomes progress 50 on the loading bar.
		view.SetProgressValue(0.5);
		idle();
		assertEquals(50, ((ProgressBar) activity.findViewById(R.id.LogoProgressBarInMain)).getProgress());
		// StopLogos swaps the black loading background for the game layout.
		view.StopLogos(false);
		idle();
		assertEquals(View.VISIBLE, visibility(R.id.GameLayout));
		assertEquals(View.INVISIBLE, visibility(R.id.BlackBackground));
		// A new progress value brings the loading screen back over the game layout.
		view.SetProgressValue(0.25);
		idle();
		assertEquals(View.GONE, visibility(R.id.GameLayout));
		assertEquals(View.VISIBLE, visibility(R.id.BlackBackground));
		assertEquals(25, ((ProgressBar) activity.findViewById(R.id.LogoProgressBarInMain)).getProgress());
	}

	@Test
	public void rateMeAndTheBrowser() throws Exception {
		launch();
		view.ShowToRatingRequest(true);
		idle();
		assertEquals(activity.getString(R.string.rate_me_title), title());
		// Rating now reports 0 and opens the store page; declining reports 2 and opens nothing.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(calls().contains("nativeOnRated(0)"));
		assertEquals("market://details?id=com.welberex.tombslider", started(activity).getDataString());
		view.ShowToRatingRequest(true);
		idle();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(calls().contains("nativeOnRated(2)"));
		assertNull(started(activity));
		// With false, the store page opens directly, with no dialog and no idle.
		view.ShowToRatingRequest(false);
		assertEquals("market://details?id=com.welberex.tombslider", started(activity).getDataString());
		view.ShowBrowser(0);
		assertEquals("market://search?q=welberex", started(activity).getDataString());
	}

	@Test
	public void alertsAndErrorsShowDialogs() throws Exception {
		launch();
		activity.showAlert("Tomb", "Treasure found");
		assertEquals("Tomb", title());
		assertEquals("Treasure found", message());
		// The error dialog's message begins with the exception's toString.
		activity.processException(new IllegalStateException("broken pack"));
		assertTrue(message().startsWith("java.lang.IllegalStateException: broken pack"));
	}

	@Test
	public void anExternalApkGoesToThePackageInstaller() throws Exception {
		launch();
		// The path becomes a file URI in an ACTION_VIEW intent with the APK MIME type.
		view.InstallExternalApk("/sdcard/tombslider-extra.apk");
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("file:///sdcard/tombslider-extra.apk", intent.getDataString());
	}

	@Test
	public void quittingShutsTheGameDown() throws Exception {
		launch();
		activity.terminateGame();
		assertTrue(activity.isFinishing());
		// Destroying the activity after terminateGame shuts down the engine and stops the billing
		// service.
		controller.pause().stop().destroy();
		assertTrue(calls().contains("nativeShutdown()"));
		assertEquals(com.welberex.Billing.BillingService.class.getName(),
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}
}
