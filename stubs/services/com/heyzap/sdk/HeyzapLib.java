/* Stand-in (stubs/) for the Heyzap social service: it keeps the check-ins it is given. */
package com.heyzap.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class HeyzapLib {

	public static boolean loaded = false;
	public static final List<String> checkins = new ArrayList<String>();

	public static void load(Context context) {
		loaded = true;
	}

	public static void checkin(Context context, String message) {
		// Only records the message. Nothing is sent, unlike Heyzap.
		checkins.add(message);
	}
}
