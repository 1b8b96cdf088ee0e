/*
 * Plays three searches (Haus with a full page, Baum with a page that has no source lemma, maison
 * with no page), then drives MainActivity's lifecycle. Stopping schedules an alarm for
 * NotificationBroadcastReceiver, and restarting cancels it. Firing the alarm posts a notification
 * built from Haus, and sending its intent back into the main screen searches Haus again. The order
 * matters: the alarm is read only after stop, and the notification is read only after the main
 * looper has run the receiver's work.
 */
package com.pelveto.pelveto.history;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.notification.NotificationBroadcastReceiver;
import com.pelveto.pelveto.search.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving the main screen schedules the reminder, coming back cancels it; the fired alarm posts a
 * notification from the newest entry with a stored page, and tapping it searches that entry again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTest {

	@Test
	public void remindsOfNewestStoredSearch() throws Exception {
		Context theContext = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> theMain = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity theActivity = theMain.get();
		HistoryScreenTest.search(theActivity, "deen", "Haus", String.format(HistoryScreenTest.PAGE, "Haus", "house", "home"));
		HistoryScreenTest.search(theActivity, "deen", "Baum", HistoryScreenTest.PAGE_WITHOUT_LEMMA);
		HistoryScreenTest.search(theActivity, "fren", "maison", null);
		ShadowAlarmManager theAlarms = shadowOf((AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE));

		theMain.pause().stop();
		ShadowAlarmManager.ScheduledAlarm theAlarm = theAlarms.peekNextScheduledAlarm();
		assertEquals(NotificationBroadcastReceiver.class.getName(), shadowOf(theAlarm.operation).getSavedIntent().getComponent().getClassName());
		// 2419200000 ms is 28 days of 86400000 ms; the 5000 ms tolerance covers the time between
		// scheduling and reading the clock.
		assertEquals(2419200000L, theAlarm.getTriggerAtMs() - System.currentTimeMillis(), 5000);
		theMain.restart().start().resume();
		// After the restart, no alarm is left scheduled.
		assertEquals(0, theAlarms.getScheduledAlarms().size());

		theMain.pause().stop();
		// The position is checked before and after the alarm fires, so posting the notification
		// must not move it.
		assertEquals(0, History.getInstance().getPosition());
		theAlarms.fireAlarm(theAlarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals(0, History.getInstance().getPosition());
		Notification theNotification = shadowOf((NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(theContext.getString(R.string.notification_title), shadowOf(theNotification).getContentTitle().toString());
		// maison has no stored page and Baum's page has no source lemma, so the text comes from
		// Haus and has the same form as in the history list.
		assertEquals("Haus noun\r\n\t\thouse · home", shadowOf(theNotification).getContentText().toString());

		// Sending the notification's intent only records an activity start on the application, so
		// the test hands that intent to the running controller with newIntent.
		theNotification.contentIntent.send();
		Intent theIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		theMain.newIntent(theIntent).restart().start().resume();
		ShadowLooper.idleMainLooper();
		String theUrl = shadowOf((WebView) theActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
		// The loaded URL must carry Haus and its own pair, german-english.
		assertTrue(theUrl, theUrl.contains("query=Haus") && theUrl.contains("german-english"));
		// The page answers: the searched word moves to the top, where the back/forward position is.
		MainActivity.searchManager.getScriptInterface().onRequestStarted("[{\"url\":\"" + theUrl + "\"}]");
		MainActivity.searchManager.getScriptInterface().onRequestFinished("[{\"success\":true,\"status\":200,\"url\":\"" + theUrl + "\"}]");
		ShadowLooper.idleMainLooper();
		assertEquals("Haus", History.getInstance().getLatest().getWord());
		// After the page has finished, Haus is the latest entry and the position is still 0, at
		// the top.
		assertEquals(0, History.getInstance().getPosition());
	}
}
