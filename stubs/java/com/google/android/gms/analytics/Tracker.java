// Stand-in for Google Analytics' Tracker (not served here): logs each hit with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	public static final String TAG = "GoogleAnalytics";

	private final String configuration;
	private String screenName;

	Tracker(String inConfiguration) {
		configuration = inConfiguration;
	}

	public void setScreenName(String inScreenName) {
		screenName = inScreenName;
	}

	public void send(Map<String, String> inHit) {
		Log.i(TAG, configuration + " screen=" + screenName + " hit=" + inHit);
	}
}
