/*
 * Drives the hidden developer footer of the offline dictionaries screen. The test opens the screen
 * through the drawer and taps the version label to switch debug mode on. It then checks that each
 * footer control either writes to AppSettings or acts on the shared web view and the alarm
 * manager, and finally taps again to switch the mode off. The tap helper clicks the version label
 * a given number of times and then runs queued main-looper work, so toasts and visibility changes
 * are settled before the assertions read them.
 */
package com.pelveto.pelveto.offline;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.notification.NotificationBroadcastReceiver;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HiddenOptionsTest {

	/** Eleven taps on the version switch the debug footer on; its fields and buttons act; eleven more switch it off. */
	@Test
	public void developerOptions() {
		OfflineDictionaryActivity theScreen = Offline.openFromDrawer().get();
		View theOptions = theScreen.findViewById(R.id.settings_hidden_options);
		// The footer starts hidden, so debug mode is off when the screen opens.
		assertEquals(View.GONE, theOptions.getVisibility());
		tap(theScreen, 8);
		// After 8 of the 11 taps the toast counts down the rest: 11 - 8 = 3.
		assertEquals("Tap 3 more times to switch the developer options", ShadowToast.getTextOfLatestToast());
		tap(theScreen, 3);
		assertEquals("Developer options on", ShadowToast.getTextOfLatestToast());
		assertTrue(AppSettings.getDebugModeEnabled());
		assertEquals(View.VISIBLE, theOptions.getVisibility());

		((EditText) theScreen.findViewById(R.id.settings_edit_debug_host)).setText("dictionary.test");
		((EditText) theScreen.findViewById(R.id.settings_edit_host_prefix)).setText("beta.");
		// The two host fields and the checkbox are read back from AppSettings right after this
		// click with no idle in between, so by then the footer has already stored them.
		theScreen.findViewById(R.id.settings_check_force_offline_mode).performClick();
		assertEquals("dictionary.test", AppSettings.getOverrideServerUrl());
		assertEquals("beta.", AppSettings.getHostPrefix());
		assertTrue(AppSettings.isOffline());

		((EditText) theScreen.findViewById(R.id.settings_edit_test_url)).setText(".test.file:///android_asset/blank.html");
		theScreen.findViewById(R.id.settings_button_execute_test).performClick();
		// Execute loads the page, and show makes the web view that AppTesting holds visible.
		theScreen.findViewById(R.id.settings_button_show_test).performClick();
		WebView thePage = (WebView) AppTesting.getInstance().getWebView();
		assertEquals("file:///android_asset/blank.html", shadowOf(thePage).getLastLoadedUrl());
		assertEquals(View.VISIBLE, thePage.getVisibility());

		((EditText) theScreen.findViewById(R.id.settings_edit_send_notification)).setText("60");
		// The time is taken before the click so the alarm time can be compared within a tolerance.
		long theNow = System.currentTimeMillis();
		theScreen.findViewById(R.id.settings_button_send_notification).performClick();
		ShadowAlarmManager.ScheduledAlarm theAlarm = shadowOf((AlarmManager) Offline.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The field's 60 is read as seconds: 60 * 1000 = 60000 ms after theNow. The 1000 ms delta
		// absorbs the time between taking theNow and scheduling the alarm.
		assertEquals(theNow + 60000, theAlarm.triggerAtTime, 1000);
		// The alarm's pending intent must be aimed at the notification receiver.
		assertEquals(NotificationBroadcastReceiver.class.getName(), shadowOf(theAlarm.operation).getSavedIntent().getComponent().getClassName());

		// Eleven more taps switch the mode off, so the tap count starts again after it is switched
		// on.
		tap(theScreen, 11);
		assertEquals("Developer options off", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, theOptions.getVisibility());
	}

	private static void tap(OfflineDictionaryActivity inScreen, int inCount) {
		for (int i = 0; i < inCount; i++) {
			inScreen.findViewById(R.id.settings_txt_version).performClick();
		}
		// Runs the posted main-looper work, such as toasts and footer visibility, so callers can
		// assert at once.
		Offline.idle(0);
	}
}
