/*
 * Tests follow the privacy screen from both of its entry points: opened by the help page through
 * "Android", and from the offline dictionaries screen. They also provide the helpers startMain,
 * android, screenshot and logged, which the other tests in this package call. NATIVE graphics mode
 * lets screenshot draw real pixels into PNG files under /tmp. Log checks rely on Robolectric's
 * ShadowLog, which keeps every log call, so clearing it separates the messages of a simulated
 * restart from earlier ones.
 */
package com.pelveto.pelveto.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelveto.pelveto.LicensesActivity;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.PrivacyActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The privacy screen opened by a page and from the offline dictionaries screen: its page, the IVW opt-out that the
 * next start honours, the licences screen, and links that open outside after a confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyLicencesTest {

	/**
	 * Starts MainActivity as a launcher would, with ACTION_MAIN and CATEGORY_LAUNCHER, and setup
	 * runs it through create, start and resume until it is visible.
	 */
	static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	static ScriptInterface android(MainActivity inActivity, int inWebView) {
		// Returns the object the WebView registered under "Android" for page scripts; the cast
		// throws if an object of another type was registered under that name.
		return (ScriptInterface) shadowOf((WebView) inActivity.findViewById(inWebView)).getJavascriptInterface("Android");
	}

	static void screenshot(Activity inActivity, String inPath) throws Exception {
		// The decor view must already be laid out; a width or height of 0 makes createBitmap
		// throw.
		View theRoot = inActivity.getWindow().getDecorView();
		Bitmap theBitmap = Bitmap.createBitmap(theRoot.getWidth(), theRoot.getHeight(), Bitmap.Config.ARGB_8888);
		theRoot.draw(new Canvas(theBitmap));
		try (FileOutputStream theStream = new FileOutputStream(inPath)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
	}

	/**
	 * Returns true as soon as any message logged under inTag starts with inStart, and false if no
	 * message does, including when nothing was logged under that tag.
	 */
	static boolean logged(String inTag, String inStart) {
		for (ShadowLog.LogItem theItem : ShadowLog.getLogsForTag(inTag)) {
			if (theItem.msg.startsWith(inStart)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void privacyFromPageStoresOptOutForNextStartAndOpensLicences() throws Exception {
		MainActivity theMain = startMain();
		android(theMain, R.id.webViewHelp).openPrivacy();
		// The intent is only recorded and not launched, so the test builds PrivacyActivity from
		// it.
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(PrivacyActivity.class.getName(), theIntent.getComponent().getClassName());
		PrivacyActivity thePrivacy = Robolectric.buildActivity(PrivacyActivity.class, theIntent).setup().get();
		WebView thePage = thePrivacy.findViewById(R.id.privacy_webView);
		assertEquals("file:///android_asset/en/privacy.html", shadowOf(thePage).getLastLoadedUrl());
		CheckBox theBox = thePrivacy.findViewById(R.id.privacy_checkbox_ivw);
		// The IVW opt-out starts unchecked on a fresh run.
		assertFalse(theBox.isChecked());
		screenshot(thePrivacy, "/tmp/pages-privacy.png");

		// Before the opt-out, no session termination has been logged in this run.
		assertFalse(logged("IOLSession", "terminateSession"));
		theBox.performClick();
		assertTrue(AppSettings.getDisableIVWMeasurement());
		// Clearing the log makes the next check count only messages from the simulated next start.
		ShadowLog.clear();
		// Calling onCreate again stands in for the next app start, which sees the stored opt-out
		// and terminates the IVW session.
		PelvetoApplication.getAppContext().onCreate();
		assertTrue(logged("IOLSession", "terminateSession"));

		((TextView) thePrivacy.findViewById(R.id.link_licenses)).performClick();
		theIntent = shadowOf(thePrivacy).getNextStartedActivity();
		assertEquals(LicensesActivity.class.getName(), theIntent.getComponent().getClassName());
		LicensesActivity theLicenses = Robolectric.buildActivity(LicensesActivity.class, theIntent).setup().get();
		assertEquals("file:///android_asset/LICENSES.html",
				shadowOf((WebView) theLicenses.findViewById(R.id.licenses_webView)).getLastLoadedUrl());
		screenshot(theLicenses, "/tmp/pages-licenses.png");
	}

	@Test
	public void privacyFromOfflineScreenOpensLinksOutsideAfterConfirmation() throws Exception {
		OfflineDictionaryActivity theOffline = Robolectric.buildActivity(OfflineDictionaryActivity.class).setup().get();
		theOffline.findViewById(R.id.settings_txt_dataprotection).performClick();
		Intent theIntent = shadowOf(theOffline).getNextStartedActivity();
		PrivacyActivity thePrivacy = Robolectric.buildActivity(PrivacyActivity.class, theIntent).setup().get();
		WebView thePage = thePrivacy.findViewById(R.id.privacy_webView);

		// A true result means the WebView does not load the link itself. Instead a confirmation
		// dialog titled with the link's host appears, and no activity starts until it is accepted.
		assertTrue(thePrivacy.getWebViewClient().shouldOverrideUrlLoading(thePage, "https://www.example.org/terms"));
		AlertDialog theDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Open www.example.org in the browser?", shadowOf(theDialog).getTitle().toString());
		assertTrue(shadowOf(thePrivacy).getNextStartedActivity() == null);
		theDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's action is posted, so the main looper must idle before the VIEW
		// intent is recorded.
		ShadowLooper.idleMainLooper();
		theIntent = shadowOf(thePrivacy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, theIntent.getAction());
		assertEquals("https://www.example.org/terms", theIntent.getDataString());

		// A mail link (it has no path) opens the same way, a PDF in a PDF viewer.
		ComponentName theViewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		// Registers a viewer for https links of type application/pdf, so the PDF link resolves to
		// a viewer and its intent carries the MIME type.
		IntentFilter theFilter = IntentFilter.create(Intent.ACTION_VIEW, "application/pdf");
		theFilter.addCategory(Intent.CATEGORY_DEFAULT);
		theFilter.addDataScheme("https");
		shadowOf(thePrivacy.getPackageManager()).addActivityIfNotPresent(theViewer);
		shadowOf(thePrivacy.getPackageManager()).addIntentFilterForActivity(theViewer, theFilter);
		// Each link is confirmed like the web link above, and each one must produce a VIEW intent
		// whose data string is that link.
		for (String theUrl : new String[] {"mailto:info@example.org", "https://www.example.org/terms.pdf"}) {
			assertTrue(thePrivacy.getWebViewClient().shouldOverrideUrlLoading(thePage, theUrl));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			theIntent = shadowOf(thePrivacy).getNextStartedActivity();
			assertEquals(theUrl, theIntent.getDataString());
		}
		// theIntent holds the last pass of the loop, the PDF link, so only that intent's type is
		// checked.
		assertEquals("application/pdf", theIntent.getType());
	}
}
