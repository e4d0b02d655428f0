/*
 * Saves the install referrer from a received broadcast's extras into the app's private preferences
 * and marks it as not yet sent. Intents with no extras or no referrer string store nothing, and
 * any exception is printed and swallowed.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class ReferrerReceiver extends BroadcastReceiver {

	public static final String REFERRER = "referrer";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				Log.w("ReferrerReceiver", "Referrer Intent extras is null");
			} else {
				String referrerString = extras.getString(REFERRER);

				Log.w("ReferrerReceiver", "Referrer is:<" + referrerString + ">");

				if (referrerString != null) {
					SharedPreferences preferences = ctx.getSharedPreferences(Test.PREFS_NAME, Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("INSTALL_REFERRER", referrerString);
					editor.putBoolean("INSTALL_REFERRER_SENT", false);
					// commit writes synchronously, before onReceive returns.
					editor.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
