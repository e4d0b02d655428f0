/* Stand-in (stubs/) for the OpenFeint social service: it keeps the settings it was enabled with. */
package com.openfeint.api;

import android.content.Context;

public class OpenFeint {

	/** The settings given by initialize; null until then and after onExit. */
	public static OpenFeintSettings settings = null;
	public static boolean paused = false;

	public static void initialize(Context context, OpenFeintSettings openFeintSettings) {
		// Only stores the settings. OpenFeint itself also starts its service here.
		settings = openFeintSettings;
	}

	public static void onPause() {
		paused = true;
	}

	public static void onResume() {
		paused = false;
	}

	public static void onExit() {
		settings = null;
	}
}
