// Stand-in for Google App Indexing (not served here): logs the actions started and ended on a connected client.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

	public static final String TAG = "AppIndex";

	public static final Api API = new Api("AppIndex.API");

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	public static class AppIndexApi {
		public void start(GoogleApiClient inClient, Action inAction) {
			Log.i(TAG, "start " + inAction + (inClient.isConnected() ? "" : " (client not connected)"));
		}

		public void end(GoogleApiClient inClient, Action inAction) {
			Log.i(TAG, "end " + inAction + (inClient.isConnected() ? "" : " (client not connected)"));
		}
	}
}
