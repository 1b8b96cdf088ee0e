/*
 * Schedules a one-shot alarm that later fires NotificationBroadcastReceiver, and can cancel that
 * alarm. Both methods build the same PendingIntent, with the same component and request code 0, so
 * the AlarmManager treats them as matching. This lets a new schedule replace the old one and lets
 * cancel remove it.
 */
package com.pelveto.pelveto.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelveto.pelveto.PelvetoApplication;

import java.util.Calendar;
import java.util.Date;

public class UserNotifications
{
	//region DELAYED NOTIFICATION CREATION
    /************************************************************************************************************************
     *
     *       DELAYED NOTIFICATION CREATION
     *
     ***********************************************************************************************************************/

	public static void createDelayedNotification(long inDelay) {
		// inDelay is in seconds. For example, 3600 gives 3,600,000 ms, or one hour from now.
		// Because inDelay is a long, the product is computed as a long.
		Date theTime = new Date(System.currentTimeMillis() + 1000 * inDelay);
		Calendar theCalendar = Calendar.getInstance();

		PelvetoApplication theContext = PelvetoApplication.getAppContext();

		Intent theIntent = new Intent(theContext, NotificationBroadcastReceiver.class);
		// The RTC type schedules on wall-clock time without waking the device, so delivery can
		// wait until the device is next awake.
		PendingIntent thePendingIntent = PendingIntent.getBroadcast(theContext, 0, theIntent, 0);

		AlarmManager theManager = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);

		theCalendar.setTime(theTime);

		// Cancel existing scheduled for notifications
		cancelDelayedNotifications();

		// Schedule the notification at the given wall clock time
        theManager.set(AlarmManager.RTC, theCalendar.getTimeInMillis(), thePendingIntent);
    }

	public static void cancelDelayedNotifications() {
		PelvetoApplication theContext = PelvetoApplication.getAppContext();

		Intent theIntent = new Intent(theContext, NotificationBroadcastReceiver.class);
		// Cancelling only works because this intent and request code equal the ones used when
		// scheduling.
		PendingIntent thePendingIntent = PendingIntent.getBroadcast(theContext, 0, theIntent, 0);

		AlarmManager theManager = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);

		theManager.cancel(thePendingIntent);
	}
    //endregion
}
