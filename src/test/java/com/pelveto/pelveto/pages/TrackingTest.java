/*
 * Tests read the messages the app logs under the tags GoogleAnalytics, IOLSession and AppIndex,
 * which Robolectric's ShadowLog collects, and compare them with the expected analytics hits, IVW
 * session calls and index actions. logs keeps only the message texts in the order they were
 * logged, so tests can check the first entry, the last entries or the whole list.
 */
package com.pelveto.pelveto.pages;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PrivacyActivity;
import com.pelveto.pelveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen views and events reach the analytics tracker, the privacy switch starts and stops the IVW session, and a
 * shown result page is indexed until the main screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	static List<String> logs(String inTag) {
		List<String> theResult = new ArrayList<>();
		for (ShadowLog.LogItem theItem : ShadowLog.getLogsForTag(inTag)) {
			theResult.add(theItem.msg);
		}
		return theResult;
	}

	@Test
	public void tracksScreensEventsAndIvw() {
		MainActivity theMain = PrivacyLicencesTest.startMain();
		((NavigationView) theMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_connectionmode_online, 0);
		PrivacyActivity thePrivacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		CheckBox theBox = thePrivacy.findViewById(R.id.privacy_checkbox_ivw);
		// Two clicks first opt out and then opt back in, so the last two IVW messages must be
		// terminateSession followed by startSession.
		theBox.performClick();
		theBox.performClick();

		List<String> theHits = logs("GoogleAnalytics");
		assertEquals("global_tracker screen=MainActivity hit={t=screenview}", theHits.get(0));
		boolean theEvent = false;
		for (String theHit : theHits) {
			theEvent |= theHit.contains("ec=MODE_CHANGE") && theHit.contains("ea=Online") && theHit.contains("t=event");
		}
		assertTrue(theEvent);
		// The privacy screen's view is the last hit, so no hit is logged after it, not even by the
		// two checkbox clicks.
		assertEquals("global_tracker screen=PrivacyActivity hit={t=screenview}", theHits.get(theHits.size() - 1));
		List<String> theIvw = logs("IOLSession");
		// The first IVW call at start is the init, with opt-out off.
		assertEquals("init offer=YOUR_IVW_OFFER_ID optOut=false", theIvw.get(0));
		assertEquals("terminateSession offer=YOUR_IVW_OFFER_ID (debug)", theIvw.get(theIvw.size() - 2));
		assertEquals("startSession offer=YOUR_IVW_OFFER_ID (debug)", theIvw.get(theIvw.size() - 1));
	}

	@Test
	public void indexesShownWordUntilPause() {
		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity theMain = theController.get();
		// The URL the search loads is passed back by the page as its canonical URL, so the index
		// action must carry the same URL.
		MainActivity.searchManager.searchWord("Haus", true, false);
		WebView theWebView = theMain.findViewById(R.id.webViewMain);
		String theUrl = shadowOf(theWebView).getLastLoadedUrl();
		PrivacyLicencesTest.android(theMain, R.id.webViewMain)
				.onSiteParametersChanged("[{\"sharingText\":\"Haus - house\",\"canonicalURL\":\"" + theUrl + "\"}]");
		// The index action starts only after the posted site-parameter update has run.
		ShadowLooper.idleMainLooper();
		String theAction = "Action{type=http://schema.org/SearchAction, object=Thing{name=Haus, description=Haus - house, url="
				+ theUrl + "}, status=http://schema.org/CompletedActionStatus}";
		// Exactly one action has been started: the word as its name and the sharing text as its
		// description.
		assertEquals("[start " + theAction + "]", logs("AppIndex").toString());

		// Pausing and stopping the main screen ends the same action, so the log then holds a start
		// and an end with matching content.
		theController.pause().stop();
		assertEquals("[start " + theAction + ", end " + theAction + "]", logs("AppIndex").toString());
	}
}
