// Stand-in for Google Analytics (not served here): hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context context;

	private GoogleAnalytics(Context inContext) {
		context = inContext;
	}

	public static synchronized GoogleAnalytics getInstance(Context inContext) {
		if (instance == null) {
			instance = new GoogleAnalytics(inContext);
		}
		return instance;
	}

	/** The configuration is an XML resource; the stand-in keeps its name. */
	public Tracker newTracker(int inConfigurationResId) {
		return new Tracker(context.getResources().getResourceEntryName(inConfigurationResId));
	}
}
