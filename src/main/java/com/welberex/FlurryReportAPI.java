/*
 * Sends analytics events through FlurryAgent: a one-parameter event, a purchase result and a
 * download status. Each builds a string map and logs it as an untimed event. Event and parameter
 * names come either from string literals or from string resources that the Context resolves. A
 * separate method reports the device's Android id to a server on a background thread.
 */
package com.welberex;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's analytics reports: each one a Flurry event with its parameters.
 */
public class FlurryReportAPI {

	public static enum DownloadEventValue { SCREEN_SHOWN, REQUESTED, CANCELED, COMPLETE, FAILED };

	/**
	 * The third logEvent argument is the timed flag, so every event here is logged as untimed.
	 */
	public static void ReportEvent(String event, String param, String value)
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(param, value);
		FlurryAgent.logEvent(event, params, false);
	}

	public static void ReportEvent(Context ctx, int eventId, int paramId, String value)
	{
		// Both ids are string resource ids, resolved here into the event name and the parameter
		// name.
		ReportEvent(ctx.getString(eventId), ctx.getString(paramId), value);
	}

	/**
	 * result is a purchase state's ordinal, or 4 (nothing came back), 5 (the purchase threw) or
	 * 6 (restored).
	 */
	public static void ReportPurchaseEvent(Context ctx, String itemId, int result)
	{
		Map<String, String> params = new HashMap<String, String>();
		// String.valueOf turns a null itemId into the text "null" instead of throwing.
		params.put("ItemId", String.valueOf(itemId));
		params.put("Result", Integer.toString(result));
		FlurryAgent.logEvent("Purchase", params, false);
	}

	public static void ReportDowloadEvent(Context ctx, DownloadEventValue value, String error)
	{
		Map<String, String> params = new HashMap<String, String>();
		// The enum constant's name is the value, so DownloadTest finds "Download
		// {Status=COMPLETE}" in the event log.
		params.put("Status", value.toString());
		// The Error parameter is added only when there is an error text, so a successful status
		// carries Status alone.
		if (error != null)
		{
			params.put("Error", error);
		}
		FlurryAgent.logEvent(ctx.getString(R.string.DownloadEvent), params, false);
	}

	/**
	 * Sends the device's id to the game's server (the setting udid_server_url), off the UI thread.
	 */
	public static void ReportUdidToWelberexServer(Context ctx)
	{
		final String url = ctx.getString(R.string.udid_server_url);
		// Both values are read on the caller's thread, before the worker thread starts.
		final String udid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A new, unjoined thread is started on every call, so the network request never blocks the
		// caller.
		new Thread() {
			public void run()
			{
				try
				{
					// The id is URL-encoded as UTF-8 and appended straight onto the configured
					// address; getResponseCode sends the request and waits for the reply.
					HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(udid, "UTF-8")).openConnection();
					Log.v("FlurryReportAPI", "udid report: " + connection.getResponseCode());
					connection.disconnect();
				}
				catch (Exception e)
				{
					// Any failure, whether in the network or in the encoding, is only logged and
					// never retried.
					Log.w("FlurryReportAPI", "udid report failed: " + e);
				}
			}
		}.start();
	}
}
