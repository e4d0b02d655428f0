/*
 * Fetches the player's earned rewards on a new thread and hands each one newer than the engine's
 * last number to GameView, then signals the end. The engine's callbacks therefore arrive on that
 * worker thread, not on the UI thread.
 */
package com.welberex;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Rewards the player earned through the ad service's offers. Rewards are numbered in the order
 * they were earned; the engine asks for those after the last number it has.
 */
public class FlurryRewardAPI {

	private final String mAccessCode;
	private final String mApiKey;

	public FlurryRewardAPI(Activity activity, String accessCode, String apiKey)
	{
		mAccessCode = accessCode;
		mApiKey = apiKey;
	}

	public void RequestRewardsInThread(final GameView gameView, final long startCount)
	{
		new Thread() {
			public void run()
			{
				// Every reward is fetched and only those above startCount are forwarded. For
				// example, with startCount 3 and rewards 2, 4 and 5, the engine gets 4 and then 5.
				for (long reward : FlurryAgent.getAppCircle().getRewards(mAccessCode, mApiKey))
				{
					if (reward > startCount)
					{
						gameView.nativeOnReward(reward);
					}
				}
				// This is sent after the loop whether or not any reward was forwarded.
				gameView.nativeOnRewardComplete();
			}
		}.start();
	}
}
