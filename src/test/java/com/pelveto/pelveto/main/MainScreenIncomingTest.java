package com.pelveto.pelveto.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.search.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's second half: incoming text and result URLs, clipboard, voice, Back, help and share.
 * The tests play only the host's parts: the result page (the "Android" interface), the recognizer, the
 * clipboard, other apps and the drawer's slide.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenIncomingTest {

	private static final String RESULT_URL = "https://android.pelveto.com/%s/search?il=EN&query=%s";

	@Before
	public void setUp() {
		// the search manager and the history are process-wide: each test starts from none
		MainActivity.searchManager = null;
		History.getInstance().clear();
	}

	// Job 6: a shared text is searched at start, a result URL given later to the running app is
	// searched in its own pair.
	@Test
	public void sharedTextAndViewedResultUrlAreSearched() {
		ActivityController<MainActivity> theController = start(share("Haus"));
		MainActivity theActivity = theController.get();
		assertSearched(theActivity, "Haus", "german-english/search?il=EN&query=Haus");

		theController.pause().stop();
		theController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(RESULT_URL, "french-english", "maison"))));
		theController.restart().resume();
		assertSearched(theActivity, "maison", "french-english/search?il=EN&query=maison");
		assertEquals("FR-EN", ((Button) theActivity.findViewById(R.id.buttonLanguages)).getText().toString());
	}

	// Job 7: a copied word is searched at start, when the clip changes and on restart.
	@Test
	public void copiedTextIsSearchedAtStartOnChangeAndOnRestart() {
		AppSettings.clearFirstStartEver();
		copy("Haus");
		ActivityController<MainActivity> theController = startFromLauncher();
		MainActivity theActivity = theController.get();
		assertSearched(theActivity, "Haus", "query=Haus");

		copy("Baum");
		assertSearched(theActivity, "Baum", "query=Baum");

		theController.pause().stop();
		copy("Tisch");
		theController.restart().resume();
		assertSearched(theActivity, "Tisch", "query=Tisch");
	}

	// Job 8: the voice button asks the recognizer in the pair's languages; its best hypothesis is searched.
	@Test
	public void spokenWordIsSearched() {
		MainActivity theActivity = startFromLauncher().get();
		theActivity.findViewById(R.id.actionbar_button_speak).performClick();

		ShadowActivity.IntentForResult theRequest = Shadows.shadowOf(theActivity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, theRequest.intent.getAction());
		assertEquals("de", theRequest.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertArrayEquals(new String[] {"en"}, theRequest.intent.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));

		recognizerAnswers(theActivity, theRequest.intent, "Garten", "Karten");
		assertSearched(theActivity, "Garten", "german-english/search?il=EN&query=Garten");
	}

	// Job 9: Back closes the drawer, then steps back through this session's finished searches (the
	// stepped-back page reports finished too), then clears the text, then leaves.
	@Test
	public void backClosesDrawerStepsBackClearsThenLeaves() {
		MainActivity theActivity = startFromLauncher().get();
		typeAndEnter(theActivity, "Haus");
		pageFinishes(theActivity);
		typeAndEnter(theActivity, "Baum");
		pageFinishes(theActivity);

		DrawerLayout theDrawer = (DrawerLayout) theActivity.findViewById(R.id.drawer_layout);
		Shadows.shadowOf(theActivity).setCurrentFocus(searchField(theActivity));
		theDrawer.openDrawer(GravityCompat.START, false);
		theActivity.onBackPressed();
		settle(theDrawer);
		assertFalse(theDrawer.isDrawerOpen(GravityCompat.START));
		assertSearched(theActivity, "Baum", "query=Baum");

		theActivity.onBackPressed();
		pageFinishes(theActivity);
		assertSearched(theActivity, "Haus", "query=Haus");

		theActivity.onBackPressed();
		assertEquals("", searchField(theActivity).getText().toString());
		assertEquals(View.VISIBLE, theActivity.findViewById(R.id.webViewHelp).getVisibility());
		assertFalse(theActivity.isFinishing());

		theActivity.onBackPressed();
		assertTrue(theActivity.isFinishing());
	}

	// Job 10: the drawer's info item and both logos show help; the drawer's share item offers the
	// page's share text to the other apps only.
	@Test
	public void infoAndLogosShowHelpAndShareOffersOtherApps() {
		MainActivity theActivity = startFromLauncher().get();
		typeAndEnter(theActivity, "Haus");
		pageFinishes(theActivity);
		Menu theDrawerMenu = ((NavigationView) theActivity.findViewById(R.id.nav_view)).getMenu();

		for (int theId : new int[] {0, R.id.imageViewLogo, R.id.imageViewLogoSmall}) {
			pageFinishes(theActivity);
			assertEquals(View.VISIBLE, theActivity.findViewById(R.id.webViewMain).getVisibility());
			if (theId == 0) {
				theDrawerMenu.performIdentifierAction(R.id.nav_info, 0);
			} else {
				theActivity.findViewById(theId).performClick();
			}
			assertEquals(View.VISIBLE, theActivity.findViewById(R.id.webViewHelp).getVisibility());
			assertEquals(View.INVISIBLE, theActivity.findViewById(R.id.webViewMain).getVisibility());
		}

		String theCanonical = "https://android.pelveto.com/german-english/EN/Haus.html";
		page(theActivity).onSiteParametersChanged("[{\"sharingText\":\"Haus - house\",\"canonicalURL\":\"" + theCanonical + "\"}]");
		installShareTarget(theActivity, new ComponentName("com.example.notes", "com.example.notes.Share"));
		theDrawerMenu.performIdentifierAction(R.id.nav_share, 0);

		Intent theChooser = Shadows.shadowOf(theActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, theChooser.getAction());
		Intent theTarget = theChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.notes", theTarget.getComponent().getPackageName());
		assertEquals("Haus - house " + theCanonical, theTarget.getStringExtra(Intent.EXTRA_TEXT));
		Parcelable[] theOthers = theChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals("this app's own SEND filter is not offered", 0, theOthers.length);
	}

	// Rules of the incoming text: the first line only; a URL gives its decoded last path segment with
	// punctuation as spaces; a title is the word when the text holds it, else the text is searched.
	@Test
	public void incomingTextRules() {
		assertSearched(start(share("Haus\nzweite Zeile")).get(), "Haus", "query=Haus&");
		assertSearched(start(share("https://example.com/de/gr%C3%BC%C3%9F-gott")).get(), "grüß gott", "query=gr%C3%BC%C3%9F+gott&");
		assertSearched(start(share("Das Haus ist alt").putExtra(Intent.EXTRA_TITLE, "Haus")).get(), "Haus", "query=Haus&");
		assertTrue(lastUrl(MainActivity.searchManager.getActivity()).contains("&_mainQuery=Haus"));
		assertSearched(start(share("Der Baum").putExtra(Intent.EXTRA_TITLE, "Haus")).get(), "Der Baum", "query=Der+Baum&");
	}

	// Rules of the clipboard: nothing on the first start ever, no URL, at most eight words.
	@Test
	public void clipboardRules() {
		MainActivity theActivity = startFromLauncher().get();
		copy("Haus");
		assertEquals("first start ever", "", searchField(theActivity).getText().toString());

		AppSettings.clearFirstStartEver();
		copy("https://example.com/Haus");
		assertEquals("a URL", "", searchField(theActivity).getText().toString());
		copy("eins zwei drei vier fünf sechs sieben acht neun");
		assertEquals("nine words", "", searchField(theActivity).getText().toString());
		copy("eins zwei drei vier fünf sechs sieben acht");
		assertEquals("eins zwei drei vier fünf sechs sieben acht", searchField(theActivity).getText().toString());
	}

	// Rule of the recognizer's languages: the device's language wins when it is the pair's other side.
	@Test
	@Config(qualifiers = "fr")
	public void voicePrefersTheDeviceLanguageOfThePair() {
		AppSettings.setCurrentDictionary("defr");
		MainActivity theActivity = startFromLauncher().get();
		theActivity.findViewById(R.id.actionbar_button_speak).performClick();
		Intent theRequest = Shadows.shadowOf(theActivity).getNextStartedActivityForResult().intent;
		assertEquals("fr", theRequest.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertArrayEquals(new String[] {"de"}, theRequest.getStringArrayExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES"));
	}

	private static ActivityController<MainActivity> start(Intent inIntent) {
		inIntent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, inIntent).setup();
	}

	private static ActivityController<MainActivity> startFromLauncher() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** A text shared by another app; the host adds the text as ClipData too. */
	private static Intent share(String inText) {
		Intent theIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, inText);
		theIntent.setClipData(ClipData.newPlainText(null, inText));
		return theIntent;
	}

	private static void copy(String inText) {
		ClipboardManager theManager = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		theManager.setPrimaryClip(ClipData.newPlainText(null, inText));
	}

	private static void recognizerAnswers(Activity inActivity, Intent inRequest, String... inHypotheses) {
		Intent theResult = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(inHypotheses)));
		Shadows.shadowOf(inActivity).receiveResult(inRequest, Activity.RESULT_OK, theResult);
	}

	private static void installShareTarget(Activity inActivity, ComponentName inComponent) {
		IntentFilter theFilter = new IntentFilter(Intent.ACTION_SEND);
		theFilter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			theFilter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		Shadows.shadowOf(inActivity.getPackageManager()).addActivityIfNotPresent(inComponent);
		Shadows.shadowOf(inActivity.getPackageManager()).addIntentFilterForActivity(inComponent, theFilter);
	}

	private static EditText searchField(Activity inActivity) {
		return (EditText) inActivity.findViewById(R.id.editTextSearch);
	}

	private static String lastUrl(Activity inActivity) {
		return Shadows.shadowOf((WebView) inActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
	}

	private static void assertSearched(Activity inActivity, String inWord, String inUrlPart) {
		assertEquals(inWord, searchField(inActivity).getText().toString());
		assertTrue(lastUrl(inActivity), lastUrl(inActivity).contains(inUrlPart));
	}

	private static void typeAndEnter(Activity inActivity, String inWord) {
		EditText theField = searchField(inActivity);
		theField.requestFocus();
		theField.setText(inWord);
		theField.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static ScriptInterface page(Activity inActivity) {
		WebView theView = (WebView) inActivity.findViewById(R.id.webViewMain);
		ScriptInterface theInterface = (ScriptInterface) Shadows.shadowOf(theView).getJavascriptInterface("Android");
		assertNotNull(theInterface);
		return theInterface;
	}

	/** Plays the result page: it reports the URL it was loaded with as started, ready and finished. */
	private static void pageFinishes(Activity inActivity) {
		String theUrl = "[{\"url\":\"" + lastUrl(inActivity) + "\"";
		ScriptInterface thePage = page(inActivity);
		thePage.onRequestStarted(theUrl + "}]");
		thePage.onSiteReady(theUrl + "}]");
		thePage.onRequestFinished(theUrl + ",\"success\":true,\"status\":200}]");
	}

	/** Robolectric draws no frames: run the drawer's slide to its end as the screen would. */
	private static void settle(DrawerLayout inDrawer) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		inDrawer.computeScroll();
		ShadowLooper.idleMainLooper();
	}
}
