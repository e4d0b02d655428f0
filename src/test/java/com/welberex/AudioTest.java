/*
 * Checks AudioSystem's playback through the game view's sound calls against Robolectric's
 * MediaPlayer. It covers play, volume, pause, resume and stop, looped sounds against one-shots,
 * dropping while paused, player recycling, a race between posting and the worker's wait, and a
 * relaunch after quitting. Commands run on AudioSystem's worker thread, so each step waits for its
 * effect instead of checking at once.
 */
package com.welberex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.pelrovia.zge.AudioSystem;
import com.welberex.tombslider.TombSliderActivity;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AudioTest extends GameTestCase {

	@Before
	public void launchWithoutSounds() throws Exception {
		// The event collection is static and outlives one activity, so it is emptied before each
		// launch to keep sounds from an earlier test out.
		ReflectionHelpers.<Collection<?>>getStaticField(AudioSystem.class, "mAudioEvents").clear();
		launch();
	}

	private static MediaPlayer player(int offset) {
		// Looks the sound up by its offset through AudioSystem's private lookup and returns the
		// MediaPlayer the worker gave it.
		Object sound = ReflectionHelpers.callInstanceMethod(GameApp.getAudioSystem(), "GetEventStructByOffset",
				ClassParameter.from(int.class, offset));
		return ReflectionHelpers.getField(sound, "mplayer");
	}

	private void play(int type, int offset) throws Exception {
		view.PlaySound(type, offset, 64);
		// PlaySound only queues the command, so this waits until the worker reports the sound as
		// playing.
		await(() -> view.IsSoundPlaying(offset));
	}

	@Test
	public void aSoundPlaysPausesResumesAndStops() throws Exception {
		play(0, 100);
		assertTrue(player(100).isPlaying());
		view.SetSoundVolume(100, 0.5);
		// The volume set for the sound shows up as the player's left volume, 0.5 in and 0.5f out.
		await(() -> shadowOf(player(100)).getLeftVolume() == 0.5f);
		// Type codes 3, 4 and 2 pause, resume and stop the sound with offset 100.
		AudioSystem.postCommandEvent(3, 100);
		await(() -> !player(100).isPlaying());
		AudioSystem.postCommandEvent(4, 100);
		await(() -> player(100).isPlaying());
		AudioSystem.postCommandEvent(2, 100);
		await(() -> !view.IsSoundPlaying(100));
	}

	@Test
	public void aLoopedSoundRestartsWhileAOneShotGoesBackToThePool() throws Exception {
		play(1, 200);
		play(0, 300);
		MediaPlayer oneShot = player(300);
		// Advancing the main looper 1.5 s lets completion run: the looped sound keeps playing,
		// while the one-shot ends and its player goes back to mFreePlayersQueue.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(player(200).isPlaying());
		assertFalse(view.IsSoundPlaying(300));
		assertTrue(ReflectionHelpers.<Collection<?>>getStaticField(AudioSystem.class, "mFreePlayersQueue").contains(oneShot));
	}

	@Test
	public void whilePausedEventsAreDroppedUntilResumeAll() throws Exception {
		play(1, 400);
		controller.pause();
		await(() -> !player(400).isPlaying());
		// Posted while paused; after resume it is still not playing, so it was dropped rather than
		// held.
		view.PlaySound(0, 500, 64);
		controller.resume();
		await(() -> player(400).isPlaying());
		assertFalse(view.IsSoundPlaying(500));
	}

	@Test
	public void anEleventhSoundRecyclesTheFirstOneShot() throws Exception {
		// One looped sound and nine one-shots make ten players in use.
		play(1, 1000);
		for (int i = 1; i < 10; i++) {
			play(0, 1000 + i);
		}
		MediaPlayer firstOneShot = player(1001);
		// The eleventh sound takes the player of the oldest one-shot, 1001, and leaves the looped
		// 1000 alone.
		play(0, 2000);
		assertFalse(view.IsSoundPlaying(1001));
		assertTrue(view.IsSoundPlaying(1000));
		assertSame(firstOneShot, player(2000));
	}

	@Test
	public void aSoundPostedBetweenTheWorkersDrainAndItsWaitStillPlays() throws Exception {
		Object events = ReflectionHelpers.getStaticField(AudioSystem.class, "mEvents");
		ReentrantLock players = ReflectionHelpers.getStaticField(AudioSystem.class, "mPlayersMapLock");
		AudioSystem worker = GameApp.getAudioSystem();
		// Holding the players lock stalls the worker after it drains the queue for sound 600.
		players.lock();
		view.PlaySound(0, 600, 64);
		await(() -> players.hasQueuedThread(worker));
		// Holding the events monitor while releasing the players lock lets the worker start 600
		// but then block before it can wait on events; 700 is posted in that gap and must still
		// play.
		synchronized (events) {
			players.unlock();
			await(() -> view.IsSoundPlaying(600) && worker.getState() == Thread.State.BLOCKED);
			view.PlaySound(0, 700, 64);
		}
		await(() -> view.IsSoundPlaying(700));
	}

	@Test
	public void aLaunchAfterTheGameQuitStillPlaysSounds() throws Exception {
		// Quitting and launching again in the same process must leave the shared audio worker
		// still able to play.
		activity.terminateGame();
		launch(TombSliderActivity.class);
		play(0, 800);
	}
}
