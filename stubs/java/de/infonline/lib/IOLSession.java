// Stand-in for INFOnline's IVW measurement library IOLSession (not served here): keeps and logs the session state.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

public class IOLSession {

	public static final String TAG = "IOLSession";

	private static String offerIdentifier;
	private static boolean debugMode;

	/**
	 * This stub only logs, ignoring the context, customer data and salt; INFOnline's library sends
	 * measurement data.
	 */
	public static void initIOLSession(Context inContext, String inOfferIdentifier, String inCustomerData,
									  String inCustomerDataSalt, boolean inOptOut) {
		offerIdentifier = inOfferIdentifier;
		Log.i(TAG, "init offer=" + inOfferIdentifier + " optOut=" + inOptOut);
	}

	public static void setDebugModeEnabled(boolean inDebugMode) {
		debugMode = inDebugMode;
	}

	public static void startSession() {
		Log.i(TAG, "startSession offer=" + offerIdentifier + (debugMode ? " (debug)" : ""));
	}

	public static void terminateSession() {
		Log.i(TAG, "terminateSession offer=" + offerIdentifier + (debugMode ? " (debug)" : ""));
	}
}
