/*
 * Tests call the "Android" script interfaces of the main and help WebViews directly, as a page
 * would, and check what they store in AppSettings, which activities they start, and the javascript
 * URL each request loads into the main WebView. Both tests start the main screen with
 * PrivacyLicencesTest.startMain and fetch the interfaces with PrivacyLicencesTest.android.
 * Arguments are JSON arrays whose first element is an id, which comes back as the first argument
 * of pushResult.
 */
package com.pelveto.pelveto.pages;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A page calls the "Android" object of the main and help WebViews: data it stores and requests, the clipboard,
 * crash and dictionary data, the screens it opens, the copy notification permission and the help index. Requests
 * are answered into the main page through AppInterface.pushResult.
 */
@RunWith(RobolectricTestRunner.class)
public class PageInterfaceTest {

	/**
	 * Builds the URL an answer is expected to load: pushResult runs only if the page defines
	 * AppInterface as an object, and otherwise noAppInterface is called back. inCommand is
	 * inserted verbatim, so callers pass the id and result already as JavaScript literals, e.g.
	 * "\"h1\",false".
	 */
	static String answer(String inCommand) {
		return "javascript: if(typeof(AppInterface)=='object'){AppInterface.pushResult(" + inCommand
				+ ")}else{Android.noAppInterface()};";
	}

	static String lastUrl(MainActivity inActivity) {
		// The answer load is posted rather than run inside the request call, so without this idle
		// getLastLoadedUrl would still return the previous URL.
		ShadowLooper.idleMainLooper();
		return shadowOf((WebView) inActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
	}

	@Test
	public void storesAndAnswersData() {
		MainActivity theMain = PrivacyLicencesTest.startMain();
		ScriptInterface theMainPage = PrivacyLicencesTest.android(theMain, R.id.webViewMain);
		ScriptInterface theHelpPage = PrivacyLicencesTest.android(theMain, R.id.webViewHelp);

		// The stored value contains a single quote; the answer at the next request returns it
		// escaped as \' because it is placed inside a quoted literal in a javascript: URL.
		theMainPage.storePersistentDataString("[\"{\\\"seen\\\":\\\"it's\\\"}\"]");
		// The request comes from the help page, yet the answer is read from the main WebView,
		// because answers go to the main page.
		theHelpPage.requestPersistentDataString("[\"p1\"]");
		assertEquals(answer("\"p1\",\"{\\\"seen\\\":\\\"it\\'s\\\"}\""), lastUrl(theMain));
		theMainPage.storeSessionDataString("[\"tab=2\"]");
		theMainPage.requestSessionDataString("[\"s1\"]");
		assertEquals(answer("\"s1\",\"tab=2\""), lastUrl(theMain));
		theMainPage.requestCrashData("[\"c1\"]");
		// Crash data is inserted as an object literal rather than a quoted string; here it holds
		// only the version field.
		assertEquals(answer("\"c1\",{\"version\":\"21655\"}"), lastUrl(theMain));
		theMainPage.requestDictionaryData("[\"d1\"]");
		// A fresh run has no installed dictionaries, so the dictionary list is an empty array and
		// the check answers false.
		assertEquals(answer("\"d1\",[]"), lastUrl(theMain));
		theMainPage.requestHasAnyDictionaryInstalled("[\"h1\"]");
		assertEquals(answer("\"h1\",false"), lastUrl(theMain));

		theMainPage.copyToClipboard("[\"Haus\"]");
		ClipboardManager theClipboard = (ClipboardManager) theMain.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Haus", theClipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Pelveto Dictionary", theClipboard.getPrimaryClipDescription().getLabel().toString());
		assertEquals("Haus", AppSettings.getClipboardLastWord());
		// The stored time must lie at least 30 seconds before now, so this assertion fails if the
		// copy records the current second.
		assertTrue(System.currentTimeMillis() / 1000 - AppSettings.getClipboardLastWordTime() >= 30);

		theHelpPage.setHelpIndex(3);
		assertEquals(3, theHelpPage.getHelpIndex());
	}

	@Test
	public void opensScreensAndCopyNotificationPermission() {
		MainActivity theMain = PrivacyLicencesTest.startMain();
		ScriptInterface theHelpPage = PrivacyLicencesTest.android(theMain, R.id.webViewHelp);

		// Each getNextStartedActivity call takes the oldest recorded intent off the list, so the
		// second check sees only the offline dictionaries start.
		theHelpPage.openPreferences();
		assertEquals(SettingsActivity.class.getName(), shadowOf(theMain).getNextStartedActivity().getComponent().getClassName());
		theHelpPage.openOfflineDictionaries();
		assertEquals(OfflineDictionaryActivity.class.getName(), shadowOf(theMain).getNextStartedActivity().getComponent().getClassName());

		// Lowercase "false" clears the setting and uppercase "TRUE" later sets it, so the value is
		// parsed without regard to case.
		theHelpPage.didUpdateCopyNotificationPermission("false");
		assertFalse(AppSettings.getAllowsDisplayTranslations());
		// Opening the permission screen switches the setting on before any answer arrives, and the
		// intent names the app's own package in a package: URI.
		theHelpPage.openCopyNotificationPermission();
		assertTrue(AppSettings.getAllowsDisplayTranslations());
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, theIntent.getAction());
		assertEquals("package:com.pelveto.pelveto", theIntent.getDataString());
		theHelpPage.didUpdateCopyNotificationPermission("TRUE");
		assertTrue(AppSettings.getAllowsDisplayTranslations());
	}
}
