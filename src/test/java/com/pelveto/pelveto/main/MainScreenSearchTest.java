package com.pelveto.pelveto.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelveto.pelveto.AppLog;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.httpRequests.UrlComponents;
import com.pelveto.pelveto.httpRequests.UrlComposer;
import com.pelveto.pelveto.httpRequests.UrlDecomposer;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJniServerThread;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's search: the start, online and offline searches, the language pair chooser and the
 * connection mode, started as the launcher starts the app. The test plays the result page (the "Android"
 * interface calls a page makes) and the host's parts (window focus, network, ping answers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenSearchTest.RecordingWebView.class)
public class MainScreenSearchTest {

	private static final String ONLINE = "https://android.pelveto.com/german-english/search?il=EN&query=Haus&";

	/** Robolectric's WebView, keeping every URL it was asked to load in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String inUrl, Map<String, String> inHeaders) {
			urls.add(inUrl);
			super.loadUrl(inUrl, inHeaders);
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// The tests of this class share one process: drop what a fresh process would not have.
		MainActivity.searchManager = null;
		History.getInstance().clear();
		AppSettings.setConnectionMode(AppSettings.ConnectionMode.Auto);
		// Each background task on a thread of its own: an earlier test's history downloads (they retry
		// for 10 s against the unreachable server) must not hold up this start's unzipping.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	@After
	public void tearDown() throws InterruptedException {
		// The engine's thread outlives the test: stop it, so it reports nothing into the next one.
		PelvetoJniServerThread.start("");
		waitFor(new Condition() {
			public boolean holds() {
				return !String.valueOf(AppLog.getInstance().getAppLog().get("JNIStatus")).contains("Server status: 2");
			}
		});
		PelvetoJni.searchManager = null;
		OfflineDictionaryManager.getInstance().clearDataRoot();
	}

	/** Starts the app as the launcher does and waits until the static resources are unzipped. */
	private void start() throws InterruptedException {
		Intent theIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(PelvetoApplication.getAppContext(), MainActivity.class);
		controller = Robolectric.buildActivity(MainActivity.class, theIntent).setup();
		activity = controller.get();
		// The host gives the shown window focus (keys from the keyboard reach only a focused window).
		((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		waitFor(new Condition() {
			public boolean holds() {
				return !PelvetoApplication.isBlockedWhileUnzipping();
			}
		});
	}

	private interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (other threads, such as the engine's, post to it). */
	private static void waitFor(Condition inCondition) throws InterruptedException {
		long theEnd = System.currentTimeMillis() + 10000;
		boolean holds = inCondition.holds();
		while (!holds && System.currentTimeMillis() < theEnd) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			holds = inCondition.holds();
		}
		// What the other thread posted before the condition came true runs too.
		ShadowLooper.idleMainLooper();
		assertTrue("waited in vain", holds);
	}

	/** Holds once the engine reported it runs for the pair. */
	private static Condition engineRuns(final String inPair) {
		return new Condition() {
			public boolean holds() {
				return String.valueOf(AppLog.getInstance().getAppLog().get("JNIStatus")).contains("Server status: 2 (" + inPair + ")");
			}
		};
	}

	private WebView webView(int inId) {
		return (WebView) activity.findViewById(inId);
	}

	private List<String> loaded(int inId) {
		return ((RecordingWebView) Shadow.extract(webView(inId))).urls;
	}

	private String lastUrl() {
		return shadowOf(webView(R.id.webViewMain)).getLastLoadedUrl();
	}

	private EditText searchField() {
		return (EditText) activity.findViewById(R.id.editTextSearch);
	}

	private boolean isShown(int inId) {
		return activity.findViewById(inId).getVisibility() == View.VISIBLE;
	}

	private String text(int inId) {
		return ((TextView) activity.findViewById(inId)).getText().toString();
	}

	/** The SEARCH_ONLINE events the analytics tracker got. */
	private static int onlineSearchEvents() {
		int theCount = 0;
		for (ShadowLog.LogItem theItem : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			theCount += theItem.msg.contains("ec=SEARCH_ONLINE") ? 1 : 0;
		}
		return theCount;
	}

	/** Types the word and presses the keyboard's search key. */
	private void search(String inWord) {
		searchField().requestFocus();
		searchField().setText(inWord);
		searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
	}

	/** The argument a page passes: a JSON array holding one object. */
	private static String page(JSONObject inObject) {
		return new JSONArray().put(inObject).toString();
	}

	/** Plays the result page loaded last: it reports its URL as started, ready and finished. */
	private void pageAnswers() throws Exception {
		ScriptInterface thePage = (ScriptInterface) shadowOf(webView(R.id.webViewMain)).getJavascriptInterface("Android");
		JSONObject theUrl = new JSONObject().put("url", lastUrl());
		thePage.onRequestStarted(page(theUrl));
		thePage.onSiteReady(page(theUrl));
		thePage.onRequestFinished(page(theUrl.put("success", true).put("status", 200)));
		ShadowLooper.idleMainLooper();
	}

	/** A request the page's WebView reports: the page itself or one of its images. */
	private static WebResourceRequest request(final boolean inMainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(inMainFrame ? ONLINE : "https://android.pelveto.com/icon.png"); }
			public boolean isForMainFrame() { return inMainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	/** The page's WebView reports that the page (or one of its images) failed: not found, then no connection. */
	private void loadsFail(boolean inMainFrame) {
		WebViewClient theClient = shadowOf(webView(R.id.webViewMain)).getWebViewClient();
		theClient.onReceivedHttpError(webView(R.id.webViewMain), request(inMainFrame),
				new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
		theClient.onReceivedError(webView(R.id.webViewMain), request(inMainFrame), new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
			public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
		});
	}

	/** The user picks an item of the drawer. */
	private void drawerItem(int inId) {
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(inId, 0);
		ShadowLooper.idleMainLooper();
	}

	private static Class<?> classOf(Intent inIntent) {
		try {
			return Class.forName(inIntent.getComponent().getClassName());
		} catch (ClassNotFoundException anException) {
			throw new AssertionError(anException);
		}
	}

	private static String md5(String inText) throws Exception {
		byte[] theDigest = MessageDigest.getInstance("MD5").digest(inText.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, theDigest));
	}

	/**
	 * Installs an offline dictionary of the pair as the app registers a downloaded one (languages and pair):
	 * each folder holds a tiny data file and the config.json that lists it.
	 */
	private static void installDictionary(String inPair) throws Exception {
		OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
		for (String theCode : new String[] {inPair.substring(0, 2), inPair.substring(2), inPair}) {
			File theFolder = theManager.getDictionaryPath(theCode, true);
			try (FileOutputStream theStream = new FileOutputStream(new File(theFolder, "SearchIndex.gindex"))) {
				theStream.write("data".getBytes("UTF-8"));
			}
			try (FileOutputStream theStream = new FileOutputStream(new File(theFolder, "config.json"))) {
				theStream.write("{\"files\":{\"SearchIndex.gindex\":4}}".getBytes("UTF-8"));
			}
			assertTrue(theManager.saveRegistration(theManager.new OfflineDictionaryRegistration(theCode, theFolder, 36,
					theFolder.lastModified(), 2, 21655, 0, new Date(), 1, "", false)));
		}
	}

	// Job 1: the application starts whole; the main screen shows the localized help page and the current pair.
	@Test
	public void startShowsLocalizedHelpWithCurrentPair() throws Exception {
		start();

		assertEquals(1, AppSettings.getAppStartCount());
		assertNotNull(ACRA.getErrorReporter());
		assertNotNull(DictionaryConfiguration.getDictionaryInformation("deen"));
		assertTrue(new File(activity.getFilesDir(), "staticResources/htdocs/index.html").exists());
		assertTrue(isShown(R.id.webViewHelp));
		assertTrue(loaded(R.id.webViewHelp).toString(), loaded(R.id.webViewHelp).contains("file:///android_asset/en/help.html?firstRun=1&page=3"));
		assertEquals("DE-EN", text(R.id.buttonLanguages));
		assertEquals("German ⇆ English", text(R.id.drawer_language_pair));
	}

	// Job 2: typing searches with autocompletion, Enter searches fully; the page's answer finishes the query.
	@Test
	public void typedWordIsSearchedOnlineAndTheAnswerRecorded() throws Exception {
		start();
		searchField().requestFocus();
		searchField().setText("Haus");
		ShadowLooper.idleMainLooper();
		assertTrue(lastUrl(), lastUrl().startsWith(ONLINE) && lastUrl().contains("&autocompletionStart=1"));

		// The keyboard's search action reaches the field as Enter down and up: one search, one event.
		int theLoads = loaded(R.id.webViewMain).size();
		int theEvents = onlineSearchEvents();
		searchField().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ShadowLooper.idleMainLooper();
		assertEquals(theLoads + 1, loaded(R.id.webViewMain).size());
		assertEquals(theEvents + 1, onlineSearchEvents());
		assertTrue(lastUrl(), lastUrl().startsWith(ONLINE) && !lastUrl().contains("autocompletion"));
		assertTrue(lastUrl(), lastUrl().contains("&h=" + md5("lin(deen:Haus:1:0:21655)guee")));
		Map<String, String> theHeaders = shadowOf(webView(R.id.webViewMain)).getLastAdditionalHttpHeaders();
		String theSignature = theHeaders.get("X-Signature");
		String theSigned = lastUrl().substring(lastUrl().indexOf("/german-english"));
		assertEquals(theSignature.substring(0, 8) + md5("voc(" + theSigned + ":" + theSignature.substring(0, 8) + ")aby"), theSignature);
		assertEquals("app=android%7C1.2.0%7C21655%7C35; path=/;il=EN; path=/", theHeaders.get("Cookie"));

		theLoads = loaded(R.id.webViewMain).size();
		pageAnswers();
		ScriptInterface thePage = (ScriptInterface) shadowOf(webView(R.id.webViewMain)).getJavascriptInterface("Android");
		thePage.onSiteParametersChanged(page(new JSONObject().put("sharingText", "Haus - house")
				.put("canonicalURL", "https://www.pelveto.com/german-english/translation/Haus.html")));
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertTrue(isShown(R.id.webViewMain));
		assertFalse(((ProgressBar) activity.findViewById(R.id.loadingIndicator)).isIndeterminate());
		assertEquals(theLoads, loaded(R.id.webViewMain).size());
		assertEquals("Haus", History.getInstance().getLatest().getWord());
		// An image of the page that fails to load leaves the page.
		loadsFail(false);
		assertEquals(theLoads, loaded(R.id.webViewMain).size());
		drawerItem(R.id.nav_share);
		assertEquals("Haus - house https://www.pelveto.com/german-english/translation/Haus.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.actionbar_button_clear_edit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", searchField().getText().toString());
		assertTrue(isShown(R.id.webViewHelp));
		// A page that fails to load is replaced by a blank one.
		theLoads = loaded(R.id.webViewMain).size();
		loadsFail(true);
		assertEquals(Arrays.asList("about:blank", "about:blank"), loaded(R.id.webViewMain).subList(theLoads, theLoads + 2));
	}

	// Job 3: in offline mode the search needs an installed dictionary of the pair; the local engine serves it.
	@Test
	public void offlineModeSearchesTheEngineOnlyWithAnInstalledDictionary() throws Exception {
		start();
		drawerItem(R.id.nav_connectionmode_offline);
		int theLoads = loaded(R.id.webViewMain).size();
		search("Haus");
		assertEquals(theLoads, loaded(R.id.webViewMain).size());
		assertTrue(isShown(R.id.main_offline_view));
		assertEquals(activity.getString(R.string.string_offlinedialog_no_internet), text(R.id.main_offine_title));
		assertEquals(activity.getString(R.string.error_when_mode_is_offline), text(R.id.main_offline_downloadhint));
		assertTrue(isShown(R.id.main_offline_downloadhint));
		activity.findViewById(R.id.main_offline_buttonsettings).performClick();
		assertEquals(OfflineDictionaryActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));

		// The user installs the dictionary on that screen and comes back.
		controller.pause().stop();
		installDictionary("deen");
		controller.restart().start().resume();
		waitFor(new Condition() {
			public boolean holds() {
				return lastUrl().startsWith("http://127.0.0.1:");
			}
		});
		assertTrue(lastUrl(), lastUrl().startsWith("http://127.0.0.1:" + AppSettings.getOfflinePort() + "/german-english/search?il=EN&query=Haus&"));
		assertTrue(engineRuns("deen").holds());
		pageAnswers();
		assertTrue(isShown(R.id.webViewMain));
	}

	// Job 4: the pair chooser (pair button or drawer) changes the pair and reruns the search; its install row
	// opens the offline dictionaries.
	@Test
	public void pairChooserChangesThePairAndRerunsTheSearch() throws Exception {
		start();
		search("Haus");
		pageAnswers();

		activity.findViewById(R.id.buttonLanguages).performClick();
		ShadowLooper.idleMainLooper();
		Dialog theDialog = ShadowDialog.getLatestDialog();
		ListView theList = (ListView) theDialog.findViewById(R.id.languagechooser_languagesList);
		for (int i = 0; i < theList.getChildCount(); i++) {
			Object theItem = theList.getItemAtPosition(theList.getFirstVisiblePosition() + i);
			if (theItem instanceof PelvetoConfiguration.LanguagePair && ((PelvetoConfiguration.LanguagePair) theItem).getCode().equals("fren")) {
				theList.getChildAt(i).findViewById(R.id.languagechooser_languagepair_cell).performClick();
			}
		}
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertFalse(theDialog.isShowing());
		assertEquals("FR-EN", text(R.id.buttonLanguages));
		assertEquals("French ⇆ English", text(R.id.drawer_language_pair));
		assertTrue(lastUrl(), lastUrl().startsWith("https://android.pelveto.com/french-english/search?il=EN&query=Haus&"));

		drawerItem(R.id.nav_languages);
		theDialog = ShadowDialog.getLatestDialog();
		assertTrue(theDialog.isShowing());
		theList = (ListView) theDialog.findViewById(R.id.languagechooser_languagesList);
		for (int i = 0; i < theList.getChildCount(); i++) {
			View theButton = theList.getChildAt(i).findViewById(R.id.languagechooser_download_button);
			if (theButton != null) {
				theButton.performClick();
			}
		}
		assertFalse(theDialog.isShowing());
		assertEquals(OfflineDictionaryActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));
	}

	/** The user taps the toolbar's drawer button; the host draws the frames of the drawer's slide. */
	private void openDrawer() {
		Toolbar theToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < theToolbar.getChildCount(); i++) {
			if (theToolbar.getChildAt(i) instanceof ImageButton) {
				theToolbar.getChildAt(i).performClick();
			}
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// No view holds focus (Robolectric's activity reports none unless told).
		View theWindow = activity.getWindow().getDecorView();
		theWindow.draw(new Canvas(Bitmap.createBitmap(theWindow.getWidth(), theWindow.getHeight(), Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper();
	}

	/** The mode items whose icon shows the checked radio button. */
	private List<Integer> checkedModeItems() {
		Menu theMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		List<Integer> theResult = new ArrayList<>();
		for (int theId : new int[] {R.id.nav_connectionmode_auto, R.id.nav_connectionmode_online, R.id.nav_connectionmode_offline}) {
			if (shadowOf(theMenu.findItem(theId).getIcon()).getCreatedFromResId() == R.drawable.ic_radio_button_checked_black_24dp) {
				theResult.add(theId);
			}
		}
		return theResult;
	}

	// Job 5: the drawer's mode items set the mode; their radio icons follow it and the search reruns.
	@Test
	public void drawerModeItemsSetTheModeAndRerunTheSearch() throws Exception {
		start();
		search("Haus");
		pageAnswers();
		openDrawer();
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertEquals(Arrays.asList(R.id.nav_connectionmode_auto), checkedModeItems());

		drawerItem(R.id.nav_connectionmode_offline);
		assertEquals(AppSettings.ConnectionMode.Offline, AppSettings.getConnectionMode());
		assertEquals(Arrays.asList(R.id.nav_connectionmode_offline), checkedModeItems());
		assertTrue(isShown(R.id.main_offline_view));

		int theLoads = loaded(R.id.webViewMain).size();
		drawerItem(R.id.nav_connectionmode_online);
		assertEquals(AppSettings.ConnectionMode.Online, AppSettings.getConnectionMode());
		assertEquals(Arrays.asList(R.id.nav_connectionmode_online), checkedModeItems());
		assertEquals(theLoads + 1, loaded(R.id.webViewMain).size());
		assertTrue(lastUrl(), lastUrl().startsWith(ONLINE));

		drawerItem(R.id.nav_connectionmode_auto);
		assertEquals(Arrays.asList(R.id.nav_connectionmode_auto), checkedModeItems());
		assertEquals(theLoads + 2, loaded(R.id.webViewMain).size());
	}

	// UrlDecomposer must read back what UrlComposer builds: the searches compare pairs, words and hosts that way.
	@Test
	public void composedUrlsDecodeToTheirQuery() throws Exception {
		String[] theWords = {"Haus", "Haus & Hof", "l'été", "50% = a+b", "C#?", "über/unter", "guten Morgen"};
		for (String theWord : theWords) {
			for (int theCase = 0; theCase < 5; theCase++) {
				PelvetoQuery theQuery = new PelvetoQuery(theWord, theCase == 1 ? "noun" : "", false, theCase == 2 ? "fren" : "deen", theCase == 3);
				if (theCase == 4) {
					theQuery.setMainQuery(theWord);
				}
				for (boolean isOffline : new boolean[] {false, true}) {
					String theUrl = UrlComposer.getUrl(theQuery, theCase == 0 && !isOffline, isOffline);
					UrlComponents theComponents = UrlDecomposer.decodeUrl(theUrl);
					String theMessage = theUrl + " -> ";
					assertNotNull(theMessage, theComponents);
					assertEquals(theMessage + "word", theWord, theComponents.word);
					assertEquals(theMessage + "pair", theQuery.getDictionary(), theComponents.dictionary);
					assertEquals(theMessage + "type", theQuery.getWordType(), theComponents.wordType);
					assertEquals(theMessage + "local", isOffline, theComponents.isLocal());
					assertEquals(theMessage + "main", theCase == 4 ? theWord : null, theComponents.mainWord);
				}
			}
		}
	}

	// Without a connection the search uses an installed dictionary's engine, or says why it cannot search.
	@Test
	public void withoutConnectionTheSearchUsesTheEngineOrExplainsTheMode() throws Exception {
		start();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int theLoads = loaded(R.id.webViewMain).size();
		search("Haus");
		assertTrue(isShown(R.id.main_offline_view));
		assertEquals(activity.getString(R.string.string_offlinedialog_long_description), text(R.id.main_offline_downloadhint));

		drawerItem(R.id.nav_connectionmode_online);
		assertTrue(isShown(R.id.main_offline_view));
		assertEquals(activity.getString(R.string.error_when_mode_is_online), text(R.id.main_offline_downloadhint));
		assertEquals(theLoads, loaded(R.id.webViewMain).size());

		installDictionary("deen");
		drawerItem(R.id.nav_connectionmode_auto);
		assertTrue(lastUrl(), lastUrl().startsWith("http://127.0.0.1:" + AppSettings.getOfflinePort() + "/german-english/search?il=EN&query=Haus&"));
	}

	// A page too slow in automatic mode sends the search to the engine; once the network is good again,
	// the user's next touch reloads the result from the server.
	@Test
	public void touchAfterTheNetworkRecoversReloadsTheResultOnline() throws Exception {
		start();
		installDictionary("deen");
		waitFor(engineRuns("deen"));
		search("Haus");
		assertTrue(lastUrl(), lastUrl().startsWith(ONLINE));
		ConnectivityManager theManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo theNetwork = theManager.getActiveNetworkInfo();

		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// The connection drops meanwhile (the app's ping has nothing to report), the local page answers.
		shadowOf(theManager).setActiveNetworkInfo(null);
		assertTrue(lastUrl(), lastUrl().startsWith("http://127.0.0.1:"));
		pageAnswers();

		// The connection is back and the app's ping gets two good answers.
		shadowOf(theManager).setActiveNetworkInfo(theNetwork);
		MainActivity.searchManager.receivePingResults(true);
		MainActivity.searchManager.receivePingResults(true);
		View thePage = webView(R.id.webViewMain);
		int[] thePlace = new int[2];
		thePage.getLocationInWindow(thePlace);
		float theX = thePlace[0] + thePage.getWidth() / 2f;
		float theY = thePlace[1] + thePage.getHeight() / 2f;
		long theTime = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime, MotionEvent.ACTION_DOWN, theX, theY, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime + 50, MotionEvent.ACTION_UP, theX, theY, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(lastUrl(), lastUrl().startsWith(ONLINE));
	}

	// Typing after a result reuses the loaded page for autocompletion when pair and host match, and loads
	// anew when the last URL cannot be read (here a developer's server override that is no URL host).
	@Test
	public void typingReusesTheLoadedPageOnlyWhenItCan() throws Exception {
		start();
		search("Haus");
		pageAnswers();
		int theLoads = loaded(R.id.webViewMain).size();

		searchField().setText("Hausb");
		ShadowLooper.idleMainLooper();
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:if(typeof(AppInterface)=='object'){AppInterface.updateAutocompletion('Hausb');"));
		searchField().setText("Haus");
		ShadowLooper.idleMainLooper();
		assertEquals(theLoads + 1, loaded(R.id.webViewMain).size());
		assertTrue(isShown(R.id.webViewMain));

		AppSettings.setOverrideServerUrl("dev-host:x");
		searchField().setText("Hausbo");
		ShadowLooper.idleMainLooper();
		assertEquals("file:///android_asset/blank.html", loaded(R.id.webViewMain).get(theLoads + 1));
		assertTrue(lastUrl(), lastUrl().startsWith("https://dev-host:x/german-english/search?il=EN&query=&"));
	}
}
