/*
 * Stand-in (stubs/) for Flurry's AppCircle offers: it keeps the catalogs opened, and holds the
 * player's rewards, numbered in the order earned; there are none until a test's own call adds one.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppCircle {

	public final List<String> openedCatalogs = new ArrayList<String>();
	private final List<Long> mRewards = new ArrayList<Long>();

	public void openCatalog(Context context, String placement) {
		// Only records the placement and shows no catalog screen, unlike Flurry's AppCircle.
		openedCatalogs.add(placement);
	}

	/** For tests only: the player earns the reward with this number. */
	public synchronized void addReward(long reward) {
		mRewards.add(reward);
	}

	public synchronized List<Long> getRewards(String accessCode, String apiKey) {
		return new ArrayList<Long>(mRewards);
	}
}
