/*
 * When this receiver gets a broadcast, it searches the search history for the first query whose
 * stored XML parses to at least one history item. It then posts a single notification summarising
 * those items. Control runs from onReceive to the static createNotification(Context), then to
 * sendNotification, which builds the launch intent and the Notification and hands them to
 * NotificationManager. Tapping the notification opens MainActivity carrying the query's word and
 * dictionary.
 */
package com.pelveto.pelveto.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.tools.HistoryParser;

import java.util.Date;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{
	//region CONSTANTS
    /************************************************************************************************************************
     *
     *       CONSTANTS
     *
     ***********************************************************************************************************************/

	private static final int NOTIFICATION_ID = 1;
	//endregion

	//region BROADCAST RECEIVER IMPLEMENTATION
    /************************************************************************************************************************
     *
     *       BROADCAST RECEIVER IMPLEMENTATION
     *
     ***********************************************************************************************************************/

	@Override
	public void onReceive(Context inContext, Intent inIntent) {
		// The incoming intent is not read, so every broadcast delivered here triggers the same
		// history lookup.
		createNotification(inContext);
	}
	//endregion

	//region NOTIFICATION MANAGEMENT
    /************************************************************************************************************************
     *
     *       NOTIFICATION MANAGEMENT
     *
     ***********************************************************************************************************************/

	public static void createNotification(Context inContext) {

		// Walks History in its own order and stops at the first query that yields a notification.
		// If none qualifies, nothing is posted.
		// Read from a copy of the list: the back/forward position of the history stays.
		for (PelvetoQuery theQuery : History.getInstance().getItems()) {

			// Null entries and queries without stored XML are skipped before any parsing.
			if (theQuery !=null && theQuery.hasXML()) {
                HistoryParser.HistoryItem[] theHistory = HistoryParser.parse(theQuery.getHistoryXML());

				// A null or empty parse result skips this query, and the loop moves on to the next
				// one.
				if (theHistory != null && theHistory.length > 0) {
					sendNotification(inContext, theQuery, theHistory);
					// Stopping here limits each call to at most one posted notification.
					break;
                }
			}

        }

	}
	//endregion

	//region UTILITIES
    /************************************************************************************************************************
     *
     *       UTILITIES
     *
     ***********************************************************************************************************************/

	private static void sendNotification(Context inContext, PelvetoQuery inQuery, HistoryParser.HistoryItem[] inHistory) {
		// The intent is built first because the notification wraps it in the PendingIntent it
		// fires on tap.
		Intent theIntent = createIntent(inContext, inQuery);

		Notification theNotification = createNotification(inContext, inHistory, theIntent);

		NotificationManager theNotificationManager = (NotificationManager) inContext
																.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id of 1 makes each new post replace the earlier notification instead of
		// stacking another one.
		theNotificationManager.notify(NOTIFICATION_ID, theNotification);
	}

	/**
	 * This overload differs from the public createNotification(Context) only by its parameters.
	 * Its PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a later notification
	 * overwrites the extras of a still-pending earlier intent. The builder and resources come from
	 * the application context rather than inContext.
	 */
	@NonNull
	private static Notification createNotification(Context inContext, HistoryParser.HistoryItem[] inHistory, Intent inIntent) {
		// Set up the pending intent
		PendingIntent thePendingIntent = PendingIntent.getActivity(inContext, 0,
																   inIntent,
																   PendingIntent.FLAG_UPDATE_CURRENT);
		// Set up the notification
		Notification theNotification = new Notification.Builder(PelvetoApplication.getAppContext())
												.setContentTitle(PelvetoApplication.getAppContext()
																		.getString(R.string.notification_title))
												.setContentText(HistoryParser.getSpannable(inHistory))
												.setSmallIcon(R.drawable.small_logo_24dp)
												.setLargeIcon(BitmapFactory
																	  .decodeResource(PelvetoApplication.getAppContext()
																									.getResources(),
																					  R.mipmap.ic_launcher))
												.setShowWhen(true)
												.setWhen(new Date().getTime())
												.setContentIntent(thePendingIntent)
												.build();

		// Auto-cancel, lights and vibration
		theNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The defaults bits are OR'd onto the built notification, so any defaults the builder
		// already set are kept.
		theNotification.defaults |= Notification.DEFAULT_LIGHTS;
		theNotification.defaults |= Notification.DEFAULT_VIBRATE;
		return theNotification;
	}

	@NonNull
	private static Intent createIntent(Context inContext, PelvetoQuery inQuery) {
		// Set up the intent for recognition by the main activity
		Intent theIntent = new Intent(inContext, MainActivity.class);
		// With CLEAR_TOP and SINGLE_TOP, activities above an existing MainActivity are removed,
		// and that instance gets the intent through onNewIntent instead of a new instance being
		// created.
		theIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// ACTION_SEND with a text/plain type makes the launch look like shared text.
		theIntent.setAction(Intent.ACTION_SEND);
		theIntent.setType("text/plain");
		// The query word travels as the shared text, and the dictionary travels in EXTRA_REFERRER
		// rather than a referrer URI.
		theIntent.putExtra(Intent.EXTRA_TEXT, inQuery.getWord());
		theIntent.putExtra(Intent.EXTRA_REFERRER, inQuery.getDictionary());
		return theIntent;
	}
    //endregion
}
