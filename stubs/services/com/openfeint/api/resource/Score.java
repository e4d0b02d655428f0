/*
 * Stand-in (stubs/) for OpenFeint's scores: it keeps the best score of each leaderboard; a submit
 * fails while OpenFeint is not enabled.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.HashMap;
import java.util.Map;

public class Score {

	public static final Map<String, Long> best = new HashMap<String, Long>();

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public void onFailure(String exceptionMessage) {
		}
	}

	public final long score;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(String leaderboardID, SubmitToCB cb) {
		if (OpenFeint.settings == null) {
			cb.onFailure("OpenFeint is not enabled");
			return;
		}
		Long previous = best.get(leaderboardID);
		// Scores are kept only in memory here, not on OpenFeint's servers. An equal score is not a
		// new high.
		boolean newHighScore = previous == null || score > previous;
		if (newHighScore) {
			best.put(leaderboardID, score);
		}
		cb.onSuccess(newHighScore);
	}
}
