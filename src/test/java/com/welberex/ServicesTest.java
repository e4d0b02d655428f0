/*
 * Tests that the game view's calls to analytics, offers, social and newsletter services reach
 * those services, and that their answers reach the engine as recorded calls. Each test launches
 * the game, calls the view, and then reads the static state that the service classes keep or the
 * engine calls recorded. Static counters and lists can carry values from earlier tests. So checks
 * look only at the latest entries (last) or compare against a count read just before. The last
 * test delivers install referrer broadcasts as the system would and expects one tracking request
 * on a local server.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.HeyzapLib;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.gamefeed.GameFeedView;
import com.welberex.tombslider.R;
import com.welberex.tombslider.TombSliderActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ServicesTest extends GameTestCase {

	/**
	 * Gives the last count entries as text, for example "[default, shop]". It throws
	 * IndexOutOfBoundsException if the list holds fewer than count entries.
	 */
	private static String last(List<String> list, int count) {
		return list.subList(list.size() - count, list.size()).toString();
	}

	@Test
	public void anEventCarriesItsParametersOnceWithinTheSession() throws Exception {
		launch();
		// The launch started a Flurry session with this key. Pausing and stopping the activity
		// below must end it, which leaves null.
		assertEquals("tombslider-flurry-key", FlurryAgent.sessionApiKey);
		// The parameter goes with the next event only. "Menu" is expected with {} because
		// LevelDone has already used it.
		view.AddFlurryParam("level", "3");
		view.SendFlurryEvent("LevelDone", true);
		view.SendFlurryEvent("Menu", false);
		view.EndTimedEvent("LevelDone");
		// Only the last three events are compared, because the launch may have logged others
		// before these.
		assertEquals("[LevelDone {level=3} timed, Menu {}, end LevelDone]", last(FlurryAgent.events, 3));
		controller.pause().stop();
		assertNull(FlurryAgent.sessionApiKey);
	}

	@Test
	public void offersOpenAtThePlacementOrTheDefault() throws Exception {
		launch();
		// An empty placement opens the "default" catalog.
		view.ShowFlurryOffers("");
		view.ShowFlurryOffers("shop");
		assertEquals("[default, shop]", last(FlurryAgent.getAppCircle().openedCatalogs, 2));
	}

	@Test
	public void rewardsNewerThanTheIndexReachTheEngine() throws Exception {
		// Rewards 3 and 4 exist before launch. Asking from index 3 should pass only reward 4 to
		// the engine, followed by the completion call.
		FlurryAgent.getAppCircle().addReward(3);
		FlurryAgent.getAppCircle().addReward(4);
		launch();
		view.RequestFlurryRewards(3);
		await(() -> calls().contains("nativeOnRewardComplete()"));
		// The whole recorded list is compared, so no other engine call may appear.
		assertEquals("[nativeOnReward(4), nativeOnRewardComplete()]", calls().toString());
	}

	@Test
	public void heyzapChecksIn() throws Exception {
		launch();
		assertTrue(HeyzapLib.loaded);
		view.HeyZapChekin("Level 1 done");
		assertEquals("[Level 1 done]", last(HeyzapLib.checkins, 1));
	}

	@Test
	public void openFeintResultsReachTheEngine() throws Exception {
		// onExit clears settings left by any earlier test, so the first unlock, made before the
		// game enables the service, must fail (false).
		OpenFeint.onExit();
		launch();
		view.SubmitAchievement(0, "first_tomb");
		view.EnableGameCenterAPI(1);
		// Idles so the enabling queued by EnableGameCenterAPI has run before settings are read.
		idle();
		assertEquals("TombSlider tombslider-openfeint-key tombslider-openfeint-secret 100001", OpenFeint.settings.name
				+ " " + OpenFeint.settings.key + " " + OpenFeint.settings.secret + " " + OpenFeint.settings.id);
		// Dashboard.opened is static and keeps counting across tests, so it is compared with the
		// value read just before.
		int opened = Dashboard.opened;
		view.ShowDashboard(0, 1);
		assertEquals(opened + 1, Dashboard.opened);
		view.SubmitAchievement(1, "first_tomb");
		view.SubmitHighscore(0, 1200, "tombs");
		assertEquals("[nativeOnSubmitAchievement(first_tomb, false), nativeOnSubmitAchievement(first_tomb, true), "
				+ "nativeOnSubmitHighscore(1200, tombs, true)]", calls().toString());
	}

	@Test
	public void theGameFeedShowsAndHidesInTheGameLayout() throws Exception {
		launch();
		// The feed is expected as the layout's second child. After hiding it, only one child
		// should remain.
		ViewGroup game = activity.findViewById(R.id.GameLayout);
		view.GameFeedShow();
		idle();
		assertTrue(game.getChildAt(1) instanceof GameFeedView);
		view.GameFeedHide();
		idle();
		assertEquals(1, game.getChildCount());
	}

	@Test
	public void theNewsletterOpensSubscribesAndCloses() throws Exception {
		launch();
		// Idles so the layout changes posted by OpenEmailApp are visible before the checks.
		view.OpenEmailApp();
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.NewsletterLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.GameLayout).getVisibility());
		activity.findViewById(R.id.SubscribeButton).performClick();
		// Consumes the started ACTION_SEND intent. The test expects "TombSlider" as its subject.
		Intent mail = started(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("TombSlider", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		activity.findViewById(R.id.CloseButton).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.NewsletterLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.GameLayout).getVisibility());
	}

	/** As the system delivers a broadcast: to the receiver that the manifest declares for it. */
	private static void broadcast(Context app, Intent intent) throws Exception {
		// Robolectric resolves receivers from the manifest. get(0) throws if no receiver is
		// declared for the action. The receiver is built by its no-argument constructor and called
		// on this thread, so its work is done on return.
		String receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(app, intent);
	}

	@Test
	public void aReceivedReferrerIsSentOnceOnTheNextLaunch() throws Exception {
		serve(8767, null);
		// Points tracking at the local server on port 8767, started just above.
		ReflectionHelpers.setStaticField(com.welberex.Test.class, "TRACKING_URL", "http://localhost:8767/track?ajtrack=");
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(com.welberex.Test.PREFS_NAME, 0);
		// With no "referrer" extra, nothing is stored.
		broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER"));
		assertFalse(prefs.contains("INSTALL_REFERRER"));
		// The referrer is stored now and sent on the next launch URL-encoded: "=" becomes %3D,
		// which gives /track?ajtrack=utm_source%3Dad.
		broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
		launch();
		await(() -> prefs.getBoolean("INSTALL_REFERRER_SENT", false));
		assertEquals("[/track?ajtrack=utm_source%3Dad]", requests.toString());
		// A second launch, given 200 ms to act, must not send again once INSTALL_REFERRER_SENT is
		// set, so the count stays 1.
		launch(TombSliderActivity.class);
		Thread.sleep(200);
		assertEquals(1, requests.size());
	}
}
