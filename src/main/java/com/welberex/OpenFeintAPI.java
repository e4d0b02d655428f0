/*
 * Wraps OpenFeint for the game. It initializes the library with settings given beforehand and
 * opens the dashboard. Achievements and scores are submitted, and each callback's success or
 * failure is forwarded to the native side by name. It also keeps at most one game feed view, added
 * to a layout and later removed from it.
 */
package com.welberex;

import android.content.Context;
import android.view.ViewGroup;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.gamefeed.GameFeedView;

/**
 * The game's side of OpenFeint: enabling it, the dashboard, achievements and high scores (their
 * results go back to the engine) and the game feed shown in the game layout.
 */
public class OpenFeintAPI {

	private final Context mContext;
	/**
	 * Stays null until setSettings is called, so setSettings must come before Enable.
	 */
	private OpenFeintSettings mSettings = null;
	/**
	 * Non-null exactly while a feed view has been added and not yet hidden; it guards against
	 * adding a second feed.
	 */
	private GameFeedView mGameFeed = null;

	public OpenFeintAPI(Context context)
	{
		mContext = context;
	}

	public void setSettings(OpenFeintSettings settings)
	{
		mSettings = settings;
	}

	public void Enable()
	{
		OpenFeint.initialize(mContext, mSettings);
	}

	public void ShowDashboard(int winID)
	{
		Dashboard.open();
	}

	public void SubmitAchievement(final String achievement, final GameView gameView)
	{
		// The unlock runs asynchronously; either outcome calls nativeOnSubmitAchievement with the
		// same name, so the engine always hears back unless the callback never fires.
		new Achievement(achievement).unlock(new Achievement.UnlockCB() {
			public void onSuccess(boolean newUnlock)
			{
				gameView.nativeOnSubmitAchievement(achievement, true);
			}

			public void onFailure(String exceptionMessage)
			{
				gameView.nativeOnSubmitAchievement(achievement, false);
			}
		});
	}

	public void SubmitHighscore(final int score, final String leaderboardID, final GameView gameView)
	{
		// The score and leaderboard id are passed back in both outcomes, so the engine can match
		// the reply to its request.
		new Score(score).submitTo(leaderboardID, new Score.SubmitToCB() {
			public void onSuccess(boolean newHighScore)
			{
				gameView.nativeOnSubmitHighscore(score, leaderboardID, true);
			}

			public void onFailure(String exceptionMessage)
			{
				gameView.nativeOnSubmitHighscore(score, leaderboardID, false);
			}
		});
	}

	public void GameFeedShow(Context context, ViewGroup layout)
	{
		// Only the first call adds a view; later calls do nothing, even when they pass another
		// layout, until GameFeedHide runs.
		if (mGameFeed == null)
		{
			mGameFeed = new GameFeedView(context);
			layout.addView(mGameFeed);
		}
	}

	public void GameFeedHide()
	{
		// The view is removed from whatever parent it has now, and the field is cleared so the
		// next GameFeedShow builds a fresh feed.
		if (mGameFeed != null)
		{
			((ViewGroup) mGameFeed.getParent()).removeView(mGameFeed);
			mGameFeed = null;
		}
	}
}
