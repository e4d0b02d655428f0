/* Stand-in (stubs/) for OpenFeint's game feed: a plain strip where the feed would show. */
package com.openfeint.gamefeed;

import android.content.Context;
import android.widget.TextView;

public class GameFeedView extends TextView {

	public GameFeedView(Context context) {
		super(context);
		// Fixed text only, and no feed is shown.
		setText("OpenFeint");
	}
}
