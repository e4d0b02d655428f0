/*
 * Runs the game under Robolectric as a JUnit test, which main can also launch, and plays the GL
 * thread's part by hand. The order is: media info first, then create, about 8 s of main-looper
 * time, start and resume. If the game view exists by then, a background thread draws frames
 * through its renderer while the main looper keeps running. Screen snapshots are printed after
 * create and after the wait, and the call log from ShadowGameView is printed last with repeats
 * folded.
 */
package com.welberex.tombslider;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberex.GameView;
import com.welberex.engine.ShadowGameView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric, the Android host, launches TombSliderActivity on an 800x480 landscape
 * screen. This class does only the host's part: media info for MediaPlayer, and the GL thread,
 * which calls GameView's renderer while the activity runs. It prints what the screen shows and the
 * calls that the engine's stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {

	/** The GL extensions of the device: ETC1 and S3TC, so the game takes its DXT packs. */
	public static final String EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_compression_s3tc";

	/**
	 * Runs the class through JUnitCore, prints each failure's trace, and exits with 0 only when
	 * every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The device's media info: each sound MediaPlayer is given lasts a second. */
	public static void media() {
		// Every data source gets the same info, 1000 ms long with no preparation delay, so
		// MediaPlayer can prepare and finish any sound the game loads.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** A GL10 whose glGetString answers with these extensions; every other call does nothing. */
	public static GL10 gl(String extensions) {
		// A dynamic proxy answers every GL10 method. glGetString(GL_EXTENSIONS) returns the given
		// list and other glGetString calls return a fixed name; boolean methods return false, int
		// methods 0, and all others null.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString")
						? ((Integer) args[0] == GL10.GL_EXTENSIONS ? extensions : "stand-in renderer")
						: method.getReturnType() == boolean.class ? false
						: method.getReturnType() == int.class ? 0 : null);
	}

	/** As the GL thread: the surface is created and sized to the screen. */
	public static GLSurfaceView.Renderer surface(GameView view, String extensions) {
		// The renderer is read from GameView's private mRenderer field, so it can be called
		// directly on the current thread.
		GLSurfaceView.Renderer renderer = org.robolectric.util.ReflectionHelpers.getField(view, "mRenderer");
		GL10 gl = gl(extensions);
		// Creation comes before the size change, as on a GL thread; 800x480 matches the screen
		// qualifiers on the class.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
		return renderer;
	}

	/** As the GL thread: draws frames. */
	public static void frames(GLSurfaceView.Renderer renderer, int count) {
		for (int i = 0; i < count; i++) {
			// Each frame gets a fresh proxy with the default extensions, whatever extensions the
			// surface was created with.
			renderer.onDrawFrame(gl(EXTENSIONS));
		}
	}

	@Test
	public void start() throws Exception {
		// Set before create, so any sound prepared during the lifecycle already has media info.
		media();
		ActivityController<TombSliderActivity> controller = Robolectric.buildActivity(TombSliderActivity.class);
		TombSliderActivity activity = controller.create().get();
		// Taken after create only, before start and resume have run.
		screen(activity, "at launch");
		controller.start().postCreate(null).resume().visible();
		// This is 80 rounds of 100 ms of main-looper time, 8 s in all, with a short real sleep
		// each round so other threads have real time to post their work.
		for (int i = 0; i < 80; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		screen(activity, "8 s later");

		// The view with id 777 is used as the GameView; it is null while the game has not been
		// created, and then no frames are drawn.
		GameView view = activity.findViewById(777);
		if (view != null) {
			final GLSurfaceView.Renderer renderer = surface(view, EXTENSIONS);
			// An AtomicBoolean, so the drawing thread sees the stop that is set from this thread.
			final AtomicBoolean running = new AtomicBoolean(true);
			// Draws one frame about every 16 ms until stopped; an interrupt also ends the loop.
			Thread glThread = new Thread(() -> {
				while (running.get()) {
					frames(renderer, 1);
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "GLThread stand-in");
			glThread.start();
			// While frames are drawn, the main looper is idled ten times for 20 ms each, so work
			// posted to the UI thread during frames gets run.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(20);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			}
			// Stopping and joining first ensures that no frame adds to the call log while it is
			// copied.
			running.set(false);
			glThread.join();
		}

		System.out.println("Engine calls:");
		List<String> calls = new ArrayList<String>(ShadowGameView.calls);
		for (int i = 0; i < calls.size(); i++) {
			// Runs of equal neighbours fold into one line, and the inner loop moves i to the last
			// of the run. For example, calls a, a, b print as "a x2" and "b".
			int same = 1;
			while (i + 1 < calls.size() && calls.get(i + 1).equals(calls.get(i))) {
				same++;
				i++;
			}
			System.out.println("  " + calls.get(i) + (same > 1 ? " x" + same : ""));
		}
		// The activity then goes through pause, stop and destroy, so shutdown runs as well.
		controller.pause().stop().destroy();
	}

	/** Prints the dialog on top, or else the visible views, bottom to top. */
	private static void screen(TombSliderActivity activity, String when) {
		// Only the newest alert dialog is checked; when it is showing, its title and message stand
		// for the whole screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Screen " + when + ": dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
			return;
		}
		System.out.println("Screen " + when + ", bottom to top:");
		print(activity.findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// An id of 0 or less is unset, and 777 is no resource id, so getResourceEntryName would
		// throw for either one.
		if (view.getId() > 0 && view.getId() != 777) {
			line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
		}
		// Only backgrounds made from a resource are named, using that resource's entry name.
		if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0) {
			line.append(", image ").append(view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()));
		}
		if (view instanceof TextView) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		// Indeterminate bars have no progress value, so only determinate ones print their progress
		// and max.
		if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			line.append(", ").append(((ProgressBar) view).getProgress()).append(" of ").append(((ProgressBar) view).getMax());
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
