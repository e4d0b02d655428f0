/* Stand-in (stubs/) for the Flurry analytics service: it keeps the sessions and events it is given. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlurryAgent {

	/** Each event as "name {params}", with " timed" when timed, and "end name" for an ended one. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public static String sessionApiKey = null;
	public static String catalogIntentName = null;
	public static boolean appCircleEnabled = false;

	private static final AppCircle sAppCircle = new AppCircle();

	public static void setCatalogIntentName(String intentName) {
		catalogIntentName = intentName;
	}

	public static void enableAppCircle() {
		appCircleEnabled = true;
	}

	public static void onStartSession(Context context, String apiKey) {
		sessionApiKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionApiKey = null;
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, Collections.<String, String>emptyMap(), timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		// Kept only as text, with parameters sorted by key by TreeMap. Flurry itself sends events
		// to its servers.
		events.add(eventId + " " + new TreeMap<String, String>(parameters) + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventId) {
		events.add("end " + eventId);
	}

	public static AppCircle getAppCircle() {
		return sAppCircle;
	}
}
