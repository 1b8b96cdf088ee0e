/*
 * The single test unlocks the hidden options on the offline dictionaries screen, executes a test
 * URL, then calls the TestingScriptInterface methods the loaded page would call and checks app
 * state and the javascript answers loaded into the testing WebView. Calls go through page, which
 * runs them on their own thread, waits for it to finish, then idles the main looper so that
 * whatever they posted has run before the assertions. The main activity started first supplies the
 * "Android" interface that forwards a test result to the testing page.
 */
package com.pelveto.pelveto.pages;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.testing.AppTesting;
import com.pelveto.pelveto.testing.TestingScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In debug mode the offline dictionaries screen executes a test page in the hidden testing WebView; the page drives
 * the app through the "TestingScriptInterface" object, from the script thread, and gets its answers pushed back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestingInterfaceTest {

	/** Calls from the page run on the script thread; what they post runs when the main looper idles. */
	static void page(Runnable inCall) throws Exception {
		Thread theThread = new Thread(inCall);
		theThread.start();
		// Joining first guarantees that everything the call posts is queued before the looper is
		// idled.
		theThread.join();
		ShadowLooper.idleMainLooper();
	}

	static String answer(String inId, String inResult) {
		// Id and result are inserted between double quotes without escaping, so callers pass plain
		// values.
		return "javascript: { TestingScriptInterface.pushResult(\"" + inId + "\",\"" + inResult + "\"); };";
	}

	@Test
	public void executedTestPageDrivesTheApp() throws Exception {
		final MainActivity theMain = PrivacyLicencesTest.startMain();
		OfflineDictionaryActivity theOffline = Robolectric.buildActivity(OfflineDictionaryActivity.class).setup().get();
		ListView theList = theOffline.findViewById(R.id.settingsList);
		HeaderViewListAdapter theAdapter = (HeaderViewListAdapter) theList.getAdapter();
		// The footer holding the version text and hidden options is the adapter's last position.
		View theFooter = theAdapter.getView(theAdapter.getCount() - 1, null, theList);
		// Eleven clicks on the version text reveal the hidden options, as the next assertion
		// checks.
		for (int i = 0; i < 11; i++) {
			theFooter.findViewById(R.id.settings_txt_version).performClick();
		}
		assertEquals(View.VISIBLE, theFooter.findViewById(R.id.settings_hidden_options).getVisibility());
		((EditText) theFooter.findViewById(R.id.settings_edit_test_url)).setText(".test.file:///android_asset/blank.html");
		// The entered text begins with ".test."; the testing WebView loads what follows that
		// prefix, as the next assertion shows.
		theFooter.findViewById(R.id.settings_button_execute_test).performClick();

		final WebView theTestPage = (WebView) AppTesting.getInstance().getWebView();
		assertEquals("file:///android_asset/blank.html", shadowOf(theTestPage).getLastLoadedUrl());
		// The testing page runs in a WebView that is loaded but kept invisible.
		assertEquals(View.INVISIBLE, theTestPage.getVisibility());
		final TestingScriptInterface theInterface = (TestingScriptInterface) shadowOf(theTestPage).getJavascriptInterface("TestingScriptInterface");

		page(new Runnable() {
			public void run() {
				theInterface.connectionMode_setOnline();
				theInterface.searchText_set("[\"Haus\"]");
			}
		});
		// The mode change made from the script thread has taken effect once page has idled the
		// main looper.
		assertEquals(AppSettings.ConnectionMode.Online, AppSettings.getConnectionMode());
		page(new Runnable() {
			public void run() {
				theInterface.searchText_request("[\"t1\"]");
			}
		});
		// The search text set in the earlier call comes back as the answer with id t1.
		assertEquals(answer("t1", "Haus"), shadowOf(theTestPage).getLastLoadedUrl());
		page(new Runnable() {
			public void run() {
				theInterface.clipboard_store("[\"Baum\"]");
				theInterface.clipboard_request("[\"t2\"]");
			}
		});
		assertEquals(answer("t2", "Baum"), shadowOf(theTestPage).getLastLoadedUrl());
		page(new Runnable() {
			public void run() {
				// Showing the testing page gets its own page call, so the page switch has run
				// before the active page is requested.
				theInterface.pages_showTestingPage();
			}
		});
		page(new Runnable() {
			public void run() {
				theInterface.pages_requestActivePage("[\"t3\"]");
			}
		});
		assertEquals(answer("t3", "TESTING"), shadowOf(theTestPage).getLastLoadedUrl());

		// The result page reports a test result to the testing page through "Android".
		PrivacyLicencesTest.android(theMain, R.id.webViewMain).pushTestingResult("[\"case1\",\"ok\"]");
		// The forwarded result reaches the testing WebView only after the main looper runs the
		// posted load.
		ShadowLooper.idleMainLooper();
		assertEquals(answer("case1", "ok"), shadowOf(theTestPage).getLastLoadedUrl());

		page(new Runnable() {
			public void run() {
				theInterface.openLanguageChooser();
				theInterface.screenshot_capture("[\"shot.png\"]");
			}
		});
		// The language chooser appears as a dialog containing the languages list.
		Dialog theDialog = ShadowDialog.getLatestDialog();
		assertTrue(theDialog.isShowing());
		assertTrue(theDialog.findViewById(R.id.languagechooser_languagesList) != null);
		// The screenshot goes into the "screen" folder under the temporary dictionary path, and a
		// non-empty file shows that pixels were written.
		File theShot = new File(OfflineDictionaryManager.getInstance().getTemporaryDictionaryPath("screen", false), "shot.png");
		assertTrue(theShot.length() > 0);
	}
}
