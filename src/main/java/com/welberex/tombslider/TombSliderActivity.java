/*
 * Configures the game activity inherited from Test; each hook returns values read from app
 * resources.
 */
package com.welberex.tombslider;

import android.os.Bundle;

import com.welberex.Test;
import com.openfeint.api.OpenFeintSettings;

public class TombSliderActivity extends Test {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	protected String[] getUrls()
	{
		return getResources().getStringArray (R.array.urls);
	}

	protected String getFlurryAPIKey()
	{
		return getString(R.string.flurryAPIKey);
	}
	
	protected int[] getResolutions()
	{
		return getResources().getIntArray(R.array.resolutions);
	}

	protected int[] getResourcesSize()
	{
		return getResources().getIntArray(R.array.resourcesSize);
	}
	
	/**
	 * Builds OpenFeintSettings from four string resources, passed in name, key, secret and ID
	 * order.
	 */
	protected OpenFeintSettings getOpenFeintSettings()
	{
		return new OpenFeintSettings(
			getString(R.string.openfeintGameName),
			getString(R.string.openfeintGameKey),
			getString(R.string.openfeintGameSecret),
			getString(R.string.openfeintGameID)
			);
	}

	/**
	 * Returns null as the billing type string.
	 */
	protected String getBillingTypeString()
	{
		return null;
	}

	protected String getAppName()
	{
		return getString(R.string.app_name);
	}
}
