// Stand-in for Google Play services' GoogleApiClient (not served here): tracks its connection and logs it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public static final String TAG = "GoogleApiClient";

	private final List<Api> apis;
	private boolean connected;

	private GoogleApiClient(List<Api> inApis) {
		apis = inApis;
	}

	public void connect() {
		// This stub connects at once, unlike Play services, where connect() is asynchronous and
		// isConnected turns true only later.
		connected = true;
		Log.i(TAG, "connect " + apis);
	}

	public void disconnect() {
		connected = false;
		Log.i(TAG, "disconnect " + apis);
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {
		private final List<Api> apis = new ArrayList<>();

		public Builder(Context inContext) {
		}

		public Builder addApi(Api inApi) {
			apis.add(inApi);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(apis);
		}
	}
}
