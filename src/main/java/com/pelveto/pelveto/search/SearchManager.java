/*
 * Drives every dictionary lookup in the app. It turns typing, Enter, history steps and page
 * callbacks into PelvetoQuery objects. searchQuery either pushes the word into the already loaded
 * page through JavaScript (autocomplete) or loads a signed URL in the main WebView, going online
 * or to the local dictionary server according to offlineModeOverride. A TimeOutRunnable posted on
 * timeoutHandler watches openQuery in two levels. The page reports back through onSiteReady and
 * queryFinished, which clear openQuery or search it again. After a slow load a ping Timer measures
 * network quality and clears bad_network_force_offline again. The static ping fields are shared by
 * all instances, and views must be wired by updateViewComponents (the constructor does this)
 * before any search runs.
 */
package com.pelveto.pelveto.search;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ExternalURLWebViewClient;
import com.pelveto.pelveto.browserInteraction.PelvetoWebViewClient;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.browserInteraction.WebViewManager;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.httpRequests.SignatureComposer;
import com.pelveto.pelveto.httpRequests.UrlComponents;
import com.pelveto.pelveto.httpRequests.UrlComposer;
import com.pelveto.pelveto.httpRequests.UrlDecomposer;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJniServerThread;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

public class SearchManager implements IPingTaskResponse {
    public static final String TAG = "SearchManager";
    /**
     * Delays in milliseconds for the TimeOutRunnable levels. startTimeoutTimer always schedules
     * level 0 with TIMEOUT_NO_OFFLINE, and getTimeOutForDictionaryandLevel picks the level-1
     * delay: 10000 when the dictionary has a valid offline registration, otherwise 60000.
     */
    private static final long TIMEOUT_NO_OFFLINE = 5000;
    private static final long TIMEOUT_NO_OFFLINE_LEVEL_2 = 60000;
    private static final long TIMEOUT_WITH_OFFLINE = 3000;
    private static final long TIMEOUT_WITH_OFFLINE_LEVEL_2 = 10000;
    /**
     * Period of the ping task. startTimeoutTimer also uses it to judge whether pinging has
     * stalled.
     */
    private static final long RECHECK_CONNECTION_TIMEOUT = 15000;
    /**
     * Delay before the indeterminate progress bar appears on Lollipop and later, so that quick
     * loads never show it.
     */
    private static final long PROGRESS_BAR_DELAY = 500;
    /**
     * Time of the latest ping attempt, set at the start of each ping task run even when no network
     * is present.
     */
    private static long last_ping_time;
    /**
     * Counts completed queries while the offline dictionary teaser is enabled. At 10 the teaser
     * setting is turned off.
     */
    private int queryCount = 0;
    /**
     * Runs TimeOutRunnable on the looper of the thread that builds this object. It is also the
     * lock that keeps a cancel and a new post together in setCurrentTimeOutRunnable.
     */
    private Handler timeoutHandler = new Handler();
    private TimeOutRunnable timeOutRunnable;
    private Timer pingTimer = null;
    private Object pingTimerLock = new Object();
    /**
     * Holds at most one delayed prepareOfflineMode retry. A cancelled Timer cannot schedule again,
     * so every cancel here is followed by a new Timer.
     */
    private Timer prepareOfflineModeTimer = new Timer();
    private final ScriptInterface scriptInterface = new ScriptInterface(this);
    private WebViewManager webViewManager = null;
    private Activity activity = null;
    private SearchManagerActivity searchManagerActivity = null;
    private EditText searchText = null;
    private ImageView searchTextClear = null;
    private ImageView voiceSearch = null;
    /**
     * True while setSearchText writes the field, so the text watcher does not treat that write as
     * user input and start another search.
     */
    private Boolean suppressEditEvents = false;
    /**
     * When true, externalQueryStarted drops queries reported by the page. It is set when the
     * search is cleared and reset by searchTerm for searches without context.
     */
    private Boolean ignoreScriptInterfaceEvents = false;
    /* Set when the network has become good again; the next user interaction reloads the page.
    *  */
    public Boolean reloadOnNextInteraction = false;
    /**
     * Consecutive successful pings since the last failure or timer start. receivePingResults
     * compares it with min_good_pings.
     */
    private static int good_ping_count;
    /**
     * Forces the offline path in offlineModeOverride callers while the network is connected but
     * too slow. Level-0 timeouts set it, and enough good pings, setConnectionIsGood or a missing
     * registration in prepareOfflineMode clear it.
     */
    private static boolean bad_network_force_offline = false;
    private static int min_good_pings = 2;
    private ImageView logoSmall = null;
    private ImageView logoLarge = null;
    private ProgressBar progressBar = null;
    /**
     * Progress state as last applied on the UI thread. setShowProgress changes it only when the
     * requested state differs.
     */
    private boolean showProgress;
    /**
     * Query of the page currently loaded in the main WebView, as reported by queryFinished.
     * searchQuery compares against it to decide whether autocomplete can reuse that page.
     */
    private PelvetoQuery lastQuery = null;
    /**
     * Whether lastQuery was served by the local server. It is needed to rebuild lastQuery's URL
     * with the same host for comparison.
     */
    private boolean lastQueryWasOffline = false;
    /**
     * Query that was requested but not yet confirmed by queryFinished. Null means nothing is
     * pending, which is what the timeout and the page callbacks check.
     */
    private PelvetoQuery openQuery = null;
    private Object openQueryLock = new Object();
    private GoogleApiClient googleClient;
    /**
     * App Indexing action started by startAppIndex. It is kept so that stopAppIndex can end the
     * same action.
     */
    public Action currentAppIndexAction;

    // Set once a full request has been loaded.
    public boolean acceptSiteParameterQueryChangedOnce = false;

    /**
     * Number of times queryFinished has searched openQuery again because the page reported a
     * different query. It is reset on a match or when repetitionLimit is reached.
     */
    public int repetitionCounter = 0;
    public int repetitionLimit = 5;

    /**
     * Timeout for openQuery at one of two levels. Level 0 retries once, possibly offline, and
     * schedules level 1. Level 1 gives up and shows the offline page.
     */
    private class TimeOutRunnable implements Runnable {
        private int timeOutLevel;

        TimeOutRunnable(int inLevel) {
            timeOutLevel = inLevel;
        }

        @Override
        public void run() {
            // Reads openQuery once, because other threads may set it to null while this runs. A
            // null value means the query already finished and nothing needs to be done.
            PelvetoQuery theQuery = openQuery;
            if (theQuery == null) {
                return;
            }
            WebViewManager theWebViewManager = getWebViewManager();
            boolean hasLocalPackage = OfflineDictionaryManager.getInstance().hasValidRegistration(theQuery.getDictionary(), true);
            final AppSettings.ConnectionMode theMode = AppSettings.getConnectionMode();
            PelvetoApplication.DebugLog(TAG, "TimeOut reached for " + theQuery.getWord() + " at level " + timeOutLevel);
            if (timeOutLevel == 0) {
                /* First TimeOut.
                If a local package is present or we are not in offline mode, we try again.
                Otherwise the offline error page is shown.
                */
                if (hasLocalPackage || (theMode != AppSettings.ConnectionMode.Offline)) {
                    // The level-1 timeout is scheduled before the retry. searchQuery at the end of
                    // this branch is called without restarting the timer, so this runnable stays
                    // the pending one.
                    setCurrentTimeOutRunnable(new TimeOutRunnable(1), getTimeOutForDictionaryandLevel(theQuery.getDictionary(), 1));
                    PelvetoApplication.DebugLog(TAG, "requery in timeout level 1");
                    // A slow network with a local package takes the offline retry. This needs a
                    // connected network (so the network is slow rather than absent) and a mode
                    // other than Online.
                    if ((hasLocalPackage) && (isNetworkAvailable() && (theMode != AppSettings.ConnectionMode.Online))) {
                        PelvetoApplication.DebugLog(TAG, "switch to offline because of bad network, start Ping in 15s");
                        // The local server is started on the UI thread, and the registration of
                        // the current dictionary is checked again there because it may differ from
                        // the query's dictionary.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (OfflineDictionaryManager.getInstance().hasValidRegistration(AppSettings.getCurrentDictionary(), true)) {
                                    if (theMode != AppSettings.ConnectionMode.Online) {
                                        PelvetoJniServerThread.start(AppSettings.getCurrentDictionary());
                                    }
                                }
                            }
                        });
                        // Only when the mode is neither Offline nor Online does this mark the
                        // network as bad. That sends the retry below offline, and pinging begins
                        // after 500 ms to find out when the network recovers.
                        if (theMode != AppSettings.ConnectionMode.Offline) {
                            bad_network_force_offline = true;
                            startPingTimer(500);
                        }
                    } else {
                        // Without the offline path the flag is cleared, so the retry goes online
                        // again.
                        bad_network_force_offline = false;
                        PelvetoApplication.DebugLog(TAG, "offline not available");
                    }
                    // Retries the same query without resetting the timeout, so the level-1 timeout
                    // above remains in force.
                    searchQuery(theQuery, false, false);
                    // The waiting page is shown only when the help view is in front and a real
                    // word is being searched, so an empty query leaves the help page alone.
                    if ((theWebViewManager.getVisibleView() == theWebViewManager.getHelpWebView()) && (theQuery.getWord().length() > 0))
                        theWebViewManager.showWaitingPage();
                } else {

                    // No local package and the mode is Offline, so a retry cannot help. The
                    // offline page is shown unless the help view is visible with an empty word.
                    if ((theWebViewManager.getVisibleView() != theWebViewManager.getHelpWebView()) || (theQuery.getWord().length() > 0))
                        theWebViewManager.showOfflinePage();

                    setShowProgress(false);
                }
                return;
            } else {
                /* Second Timeout.
                    The Offline Error Page is shown.
                 */
                if (theWebViewManager.getVisibleView() == theWebViewManager.getHelpWebView()) {
                    if (theQuery.getWord().length() > 0)
                        theWebViewManager.showOfflinePage();
                } else {
                    theWebViewManager.showOfflinePage();
                }
                setShowProgress(false);
            }

        }
    }

    /*
    * Setup the SearchManager, connecting all listeners with widget and webview events.
    * */

    public SearchManager(Activity activity, EditText inSearchText, ImageView inSearchTextClear, ImageView inVoiceSearch, WebView mainWebView, WebView helpWebView, View noConnectionWebView, ImageView inLogoSmall, ImageView inLogoLarge) {
        PelvetoApplication.DebugLog(SearchManager.TAG, "Constructor Searchmanager");
        googleClient = new GoogleApiClient.Builder(PelvetoApplication.getAppContext()).addApi(AppIndex.API).build();

        OfflineDictionaryManager.getInstance().updateConfiguration("SearchManager init");

        updateViewComponents(activity, inSearchText, inSearchTextClear, inVoiceSearch, mainWebView, helpWebView, noConnectionWebView, inLogoSmall, inLogoLarge);
    }

    /**
     * Picks a timeout delay from the dictionary's offline registration and the level. For example,
     * a registered dictionary at level 1 gives 10000, and an unregistered one at level 1 gives
     * 60000. Both branches overwrite the initial value.
     */
    private long getTimeOutForDictionaryandLevel(String inLanguagePair, int inLevel) {
        long theResult = TIMEOUT_NO_OFFLINE;
        if (OfflineDictionaryManager.getInstance().hasValidRegistration(inLanguagePair, true)) {
            if (inLevel == 0)
                theResult = TIMEOUT_WITH_OFFLINE;
            else
                theResult = TIMEOUT_WITH_OFFLINE_LEVEL_2;
        } else {
            if (inLevel == 0)
                theResult = TIMEOUT_NO_OFFLINE;
            else
                theResult = TIMEOUT_NO_OFFLINE_LEVEL_2;
        }
        PelvetoApplication.DebugLog(TAG, "getTimeOutForDictionaryandLevel " + inLanguagePair + " level: " + inLevel + " => " + theResult);
        return theResult;
    }

    /**
     * Keeps at most one timeout pending. The previous runnable is removed before the new one is
     * posted, and passing null only cancels.
     */
    private void setCurrentTimeOutRunnable(TimeOutRunnable inNewTimeOutRunnable, long inDelayMS) {
        synchronized (timeoutHandler) {
            timeoutHandler.removeCallbacks(timeOutRunnable);
            timeOutRunnable = inNewTimeOutRunnable;
            if (timeOutRunnable != null) {
                timeoutHandler.postDelayed(timeOutRunnable, inDelayMS);
            }
        }
    }

    /**
     * Called when a page in the main WebView is ready. It rebuilds the query shown from that
     * page's URL and ignores URLs that UrlDecomposer cannot decode. The result goes to
     * queryFinished with whether the URL pointed at the local server, and the app's dictionary
     * follows the page when the page uses a different one.
     */
    public void onSiteReady(String inUrl) {
        UrlComponents urlComponents = UrlDecomposer.decodeUrl(inUrl);
        if (urlComponents != null) {
            PelvetoQuery query = new PelvetoQuery(urlComponents.word, urlComponents.wordType, urlComponents.autoCompletion, urlComponents.dictionary, false);
            query.setMainQuery(urlComponents.mainWord);
            // Only a full, non-blank lookup brings the result page to the front. Autocomplete
            // updates leave the visible view as it is.
            if ((urlComponents.autoCompletion == false) && (urlComponents.word.trim().length() > 0)) {
                PelvetoApplication.DebugLog(TAG, "onSiteReady -> setSearchText: " + urlComponents.word);
                getWebViewManager().showMainPage();
            }
            queryFinished(query, urlComponents.isLocal());
            if (!(AppSettings.getCurrentDictionary().equalsIgnoreCase(query.getDictionary())))
                getSearchManagerActivity().changeDictionary(query.getDictionary());
        }
    }

    public void setWebViewManager(WebViewManager inWebViewManager) {
        webViewManager = inWebViewManager;
    }

    /*
    *   Pings every 15 seconds.
    */
    public void startPingTimer(int initialTimeout) {
        synchronized (pingTimerLock) {
            good_ping_count = 0;
            if (pingTimer != null)
                pingTimer.cancel();
            pingTimer = new Timer();
        }
        String dictionary = AppSettings.getCurrentDictionary();
        if(openQuery != null){
            dictionary = openQuery.getDictionary();
        }
            final String fUrlToTest = PelvetoConfiguration.getServer(dictionary, false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PelvetoApplication.DebugLog(TAG, "start Ping Task to detect network quality");
                last_ping_time = System.currentTimeMillis();
                // Without a connected network, no result is reported and good_ping_count stays as
                // it is. The next run 15 seconds later tries again.
                if (isNetworkAvailable()) {
                    try {
                        // The ping URL comes from a string resource filled with a fixed host.
                        String urlToTest = PelvetoApplication.getAppContext().getString(R.string.url_ping_request, "www.pelveto.com");
                        ProxySelector psel = ProxySelector.getDefault();
                        List<Proxy> proxies = psel.select(new URI(urlToTest));
                        // The proxy is the second entry of the ProxySelector list when there are
                        // at least two, otherwise the first entry.
                        Proxy proxy = null;
                        if(proxies.size()>0)
                            proxy = proxies.get(0);
                        if(proxies.size()>1)
                            proxy = proxies.get(1);
                        HttpURLConnection con = (HttpURLConnection)(new URL(urlToTest).openConnection(proxy));
                        con.setRequestMethod("GET");
                        // The short connect and read timeouts keep a bad network from holding the
                        // timer thread much longer than a ping period.
                        con.setConnectTimeout(2000);
                        con.setReadTimeout(4000);
                        int status;
                        try {
                            status = con.getResponseCode();
                        } finally {
                            con.disconnect();
                        }

                        // Only HTTP 200 counts as a good ping. Any other status, or any caught
                        // exception below, reports a failure.
                        receivePingResults(status == HttpURLConnection.HTTP_OK);
                        return;

                    } catch (MalformedURLException e) {
                        PelvetoApplication.printStackTrace(e);
                    } catch (SocketTimeoutException e) {
                        PelvetoApplication.printStackTrace(e);
                    } catch (IOException e ) {
                        PelvetoApplication.printStackTrace(e);
                    } catch (URISyntaxException e){
                        PelvetoApplication.printStackTrace(e);
                    }
                    receivePingResults(false);
                } else {
                    PelvetoApplication.DebugLog(TAG, "No Internet, wait another 15 seconds");
                }
            }
        };

        synchronized (pingTimerLock) {
            pingTimer.schedule(task, initialTimeout, RECHECK_CONNECTION_TIMEOUT);
        }
    }

    /**
     * Tries prepareOfflineMode again for dict after 5000 ms. Cancelling the previous timer means
     * only the latest request runs.
     */
    public void startPrepareOfflineModeTimer(final String dict){
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PelvetoApplication.DebugLog(TAG, "prepare offline mode for " + dict +" by timer");
                prepareOfflineMode(dict);
            }
        };
        prepareOfflineModeTimer.cancel();
        prepareOfflineModeTimer = new Timer();
        prepareOfflineModeTimer.schedule(task, 5000);
    }

    @Override
    public void receivePingResults(Boolean result) {
        if (result) {
            good_ping_count++;
        } else {
            good_ping_count = 0;
        }
        PelvetoApplication.DebugLog(TAG, "Ping Good Results: " + good_ping_count);
        if ((good_ping_count < min_good_pings) && (AppSettings.getConnectionMode() == AppSettings.ConnectionMode.Auto)) {
            PelvetoApplication.DebugLog(TAG, "Ping Result, Network stayed bad, wait another 15 seconds");
            bad_network_force_offline = true;
        } else {
            PelvetoApplication.DebugLog(TAG, "Ping Result, Network is good");
            bad_network_force_offline = false;
            synchronized (reloadOnNextInteraction) {
                // The page is not reloaded at once. userInteraction performs the reload the next
                // time the user acts.
                reloadOnNextInteraction = true;
            }
            synchronized (pingTimerLock) {
                // Pinging stops once the network counts as good. An unscheduled Timer is kept so
                // that later cancel calls always find an object.
                if (pingTimer != null)
                    pingTimer.cancel();
                pingTimer=new Timer();
            }
        }
    }

    /**
     * Wires the given views to this manager: a WebViewManager for the three web views, the script
     * interface and clients for both web views, the search field listeners and input filters, the
     * clear and voice buttons, and the logos. The activity is stored, and also kept as
     * searchManagerActivity only when it implements SearchManagerActivity.
     */
    public void updateViewComponents(Activity inActivity, EditText inSearchText, ImageView inSearchTextClear, ImageView inVoiceSearch, WebView inMainWebView, WebView inHelpWebView, View inNoConnectionWebView, ImageView inSmallLogo, ImageView inLargeLogo) {
        PelvetoApplication.DebugLog(TAG, "UpdateViewComponents");
        ExternalURLWebViewClient theClient;
        theClient = new PelvetoWebViewClient(inActivity);
        final ScriptInterface theInterface = getScriptInterface();
        // Help index 0 on the very first start. Otherwise -1, which makes the help view's client
        // show a random help page after each load.
        theInterface.setHelpIndex((AppSettings.getFirstStartEver()) ? 0 : -1);
        searchText = inSearchText;
        searchTextClear = inSearchTextClear;
        voiceSearch = inVoiceSearch;
        setWebViewManager(new WebViewManager(inMainWebView, inHelpWebView, inNoConnectionWebView, inActivity));
        activity = inActivity;
        if (SearchManagerActivity.class.isInstance(inActivity)) {
            searchManagerActivity = (SearchManagerActivity) inActivity;
        }
        getWebViewManager().setupWebView(getWebViewManager().getMainWebView(), theClient, theInterface);
        getWebViewManager().setupWebView(getWebViewManager().getHelpWebView(), new WebViewClient() {

            @Override
            public void onPageFinished(WebView inView, String inUrl) {
                getWebViewManager().updateTranslationServiceButtons();
                if (theInterface.getHelpIndex() < 0) {
                    theInterface.showRandomHelpPage(inView);
                }
                super.onPageFinished(inView, inUrl);
            }

        }, theInterface);
        searchText.addTextChangedListener(new SearchTextWatcher());
        searchText.setOnEditorActionListener(new SearchTextEditorListener());

        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return false;
            }

        });
        // Together with LEFT_SPACE_FILTER, this keeps leading whitespace out of the field and
        // limits it to 80 characters, the same limit searchTerm applies.
        final InputFilter.LengthFilter theLengthFilter = new InputFilter.LengthFilter(80);
        searchText.setFilters(new InputFilter[]{LEFT_SPACE_FILTER, theLengthFilter});
        searchTextClear.setClickable(true);
        searchTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                PelvetoApplication.DebugLog(TAG, "Clear Search");
                // Clearing drops the pending query and blocks page callbacks, so a late result
                // cannot refill the field.
                synchronized (openQueryLock){
                    openQuery = null;
                    ignoreScriptInterfaceEvents = true;
                    PelvetoApplication.DebugLog(TAG, "Clear Search openquery is null, ignore feedback");
                    String strUrl = getWebViewManager().getMainWebView().getUrl();
                    try {
                        URL url = new URL(strUrl);
                        // When the main page is served by the local server and the network is not
                        // forced offline, the page is blanked and an empty search runs, moving the
                        // next lookup off the local server.
                        if (("127.0.0.1".equals(url.getHost()))||("localhost".equalsIgnoreCase(url.getHost()))) {
                            if(!bad_network_force_offline) {
                                debugLoadUrl(getWebViewManager().getMainWebView(), "file:///android_asset/blank.html", null);
                                searchWord("", false, false);
                            }
                        }
                    } catch (MalformedURLException e) {
                        PelvetoApplication.printStackTrace(e);
                    }

                }

                // reloadOnNextInteraction is reset so that the clear itself does not trigger a
                // reload. setText("") then reaches onSearchTextChanged through the text watcher,
                // because suppressEditEvents is false here.
                synchronized (searchText) {
                    reloadOnNextInteraction = false;
                    searchText.setText("");
                    searchText.requestFocus();
                }
                PelvetoApplication.DebugLog(TAG, "Text clear");
                stopAppIndex();
                showKeyboard();

            }
        });
        // Initial button state: voice search shown, clear button hidden.
        toggleTextAreaButtons(false, true);

        voiceSearch.setClickable(true);
        voiceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                if (searchManagerActivity != null)
                    searchManagerActivity.startVoiceSearchIntent();
            }
        });

        logoLarge = inLargeLogo;
        logoSmall = inSmallLogo;
        // Logo clicks are wired only when both logos are supplied.
        if (!(logoLarge == null | logoSmall == null)) {
            LogoClickListener logoClickListener = new LogoClickListener();
            logoLarge.setClickable(true);
            logoLarge.setOnClickListener(logoClickListener);
            logoSmall.setClickable(true);
            logoSmall.setOnClickListener(logoClickListener);
        }
    }

    public void setProgressBar(ProgressBar inProgressBar) {
        progressBar = inProgressBar;
    }

    /**
     * Called after a fresh network change. It stops pinging and clears the forced-offline flag,
     * but unlike receivePingResults it does not request a reload.
     */
    public void setConnectionIsGood(){
        PelvetoApplication.DebugLog(TAG, "set connection back to good because of fresh network change");
        synchronized(pingTimerLock){
            if (pingTimer != null)
                pingTimer.cancel();
            pingTimer=new Timer();
        }
        bad_network_force_offline = false;
    }

    public PelvetoQuery getOpenQuery(){
        return(openQuery);
    }

    public PelvetoQuery getLastQuery(){
        return(lastQuery);
    }

    /**
     * Reports only whether the active network is connected. It says nothing about speed or
     * reachability, which the ping task measures.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        boolean connected = ((ni != null) && (ni.isConnected()));
        PelvetoApplication.DebugLog(TAG, "isNetworkAvailable " + connected);
        return (connected);
    }

    public void reload() {
        if (searchManagerActivity != null) {
            searchManagerActivity.refresh();
        }
    }

    /**
     * Sends openQuery's word into the already loaded page through its AppInterface JavaScript
     * object, and only when that query is an autocomplete query. If the page has no AppInterface,
     * Android.noAppInterface is called on the script interface instead. openQuery must be set when
     * this runs.
     */
    public void searchWithAutocomplete() {
        PelvetoQuery query = openQuery;
        // The word is placed inside a single-quoted JavaScript literal, so quotes, backslashes and
        // line breaks must be escaped first.
        String theWord = escapeJSString(query.getWord());
        PelvetoApplication.DebugLog(TAG, "searchWithAutocomplete '" + theWord + "' autocomplete " + query.getIsAutocomplete());
        if (query.getIsAutocomplete()) {
            String js = "javascript:" +
                    "if(typeof(AppInterface)=='object'){" +
                    "AppInterface.updateAutocompletion('" + theWord + "');" +
                    "AppInterface.showCurrentAutocompletion();" +
                    "}else{" +
                    "Android.noAppInterface()" +
                    "};";

            debugLoadUrl(getWebViewManager().getMainWebView(), js, null);
        }
    }

    /**
     * Moves focus from the search field to the visible web view, which takes focus away from the
     * text field.
     */
    public void releaseSearchboxFocus() {
        if ((searchText != null) && (getWebViewManager().getVisibleView() != null)) {
            View theView = getWebViewManager().getVisibleView();
            theView.requestFocus();
        }
    }

    /**
     * Starts tracking a query that the page began on its own. It is accepted only when no query is
     * pending or the pending one is a reload, and it is dropped while page callbacks are blocked.
     */
    public void externalQueryStarted(String word, String wordType, String Dictionary, Boolean Autocompletion) {
        PelvetoApplication.DebugLog(TAG, "externalQueryStarted with searchword " + word);
        if (getIgnoreScriptInterfaceEvents()) {
            PelvetoApplication.DebugLog(TAG, "ignore external query because of locked backchannel");
            return;
        }
        synchronized (openQueryLock) {
            if ((openQuery == null) || (openQuery.getQueryType() == PelvetoQuery.QueryType.TYPE_RELOAD)) {

                PelvetoQuery query = new PelvetoQuery(word, wordType, Autocompletion, Dictionary, false);
                openQuery = query;
            } else {
                PelvetoApplication.DebugLog(TAG, "ignore external query because of openquery");
                return;

            }
        }

        startTimeoutTimer();
    }

    /**
     * Searches a plain word without context or extra parameters.
     */
    public void searchWord(String inWord, boolean inUpdateTextfield, boolean inAutocompletion) {
        PelvetoApplication.DebugLog(TAG, "searchword " + inWord + " updatetextbox: " + inUpdateTextfield + " autocompletion " + inAutocompletion);

        searchTerm(inWord, null, inUpdateTextfield, inAutocompletion, null);
    }

    /**
     * Searches with context. The field is always updated, and the word is also recorded as the
     * main query.
     */
    public void searchWordWithContext(String inWord, String inContext) {
        PelvetoApplication.DebugLog(TAG, "searchWordWithContext '" + inWord + "', '" + inContext + "'");
        searchTerm(inWord, inContext, true, false, null);
    }

    /**
     * Builds a query for the current dictionary and passes it to searchQuery. Terms longer than 80
     * characters are cut to 80, matching the field's length filter.
     */
    public void searchTerm(String inTerm, String inContext, boolean inUpdateTextfield, boolean inAutocompletion, String inExtraParameters) {
        PelvetoQuery theQuery;
        String theTerm = inTerm;
        if (theTerm.length() > 80) {
            theTerm = theTerm.substring(0, 80);
        }
        if (inContext == null) {
            // A search without context unblocks page callbacks again.
            setIgnoreScriptInterfaceEvents(false);
            theQuery = new PelvetoQuery(theTerm, "", inAutocompletion, AppSettings.getCurrentDictionary());
        } else {
            theQuery = new PelvetoQuery(theTerm, "", inAutocompletion, AppSettings.getCurrentDictionary());
            theQuery.setMainQuery(theTerm);
        }
        theQuery.setExtraParameters(inExtraParameters);
        if (inUpdateTextfield) {
            setSearchText(theTerm);
        }
        // searchQuery rewrites the field only when there is a context and an update was requested.
        // The plain update was already done by setSearchText above.
        searchQuery(theQuery, (((inContext != null) & inUpdateTextfield) ? true : false));
    }

    /**
     * Skips autocompletion, empty queries, queries already in history, and a repeat of the current
     * entry. The second argument is true when the search goes online.
     */
    public void appendToHistory(PelvetoQuery inQuery) {
        PelvetoApplication.DebugLog("APPSETTINGS", "appendToHistory");
        if (!inQuery.getIsAutocomplete()) {
            if (!inQuery.isEmpty()) {
                if (!History.getInstance().contains(inQuery)) {
                    PelvetoQuery theLatest = History.getInstance().getCurrent();
                    if (theLatest == null || !theLatest.equals(inQuery)) {
                        // The offline decision uses the same override as searchQuery, so history
                        // records the mode the search will actually take.
                        boolean isOfflineMode = offlineModeOverride(!isNetworkAvailable() | bad_network_force_offline);
                        History.getInstance().append(inQuery, !isOfflineMode);
                    }
                }
            }
        }
    }

    /**
     * Starts a search and always restarts the level-0 timeout.
     */
    public void searchQuery(PelvetoQuery inQuery, boolean inUpdateTextfield) {
        searchQuery(inQuery, inUpdateTextfield, true);
    }

    /**
     * Main search path. It picks online or offline, restarts the timeout if asked, records
     * history, makes inQuery the pending query and adopts its dictionary. trackQuery may stop the
     * search when offline is impossible. Otherwise it chooses between an in-page autocomplete
     * update and a full page load.
     */
    public void searchQuery(PelvetoQuery inQuery, boolean inUpdateTextfield, boolean inStartTimeoutTimer) {
        // Offline when there is no network or the network is flagged bad, unless the connection
        // mode forces one side.
        boolean useOfflineMode = offlineModeOverride(!isNetworkAvailable() || bad_network_force_offline);
        if (useOfflineMode && OfflineDictionaryManager.getInstance().hasValidRegistration(AppSettings.getCurrentDictionary(), true)) {
            // Start the local dictionary server.
            PelvetoJniServerThread.start(AppSettings.getCurrentDictionary());
        }
        PelvetoApplication.DebugLog(TAG, "searchQuery " + inQuery.getWord() + " autocomplete: " + inQuery.getIsAutocomplete() + " updatetextfield " + inUpdateTextfield + " Dict: " + inQuery.getDictionary() + " restart timeout:" + inStartTimeoutTimer);

        if (inStartTimeoutTimer) {
            startTimeoutTimer();
        }

        appendToHistory(inQuery);

        // An init query, or one without a word, shows the help view instead of a result.
        if (inQuery.getWord() == null || inQuery.isInitQuery()) {
            getWebViewManager().showHelpView();
        }

        synchronized (openQueryLock) {
            openQuery = inQuery;
        }

        // Only a four-character dictionary code replaces the current dictionary.
        if (!AppSettings.getCurrentDictionary().equals(inQuery.getDictionary()) && inQuery.getDictionary() != null && inQuery.getDictionary().length() == 4) {
            AppSettings.setCurrentDictionary(inQuery.getDictionary());
        }

        // A false result means offline was needed but no registered dictionary exists. trackQuery
        // has then already shown the offline page, so nothing is loaded.
        if (trackQuery(inQuery, useOfflineMode)) {
            // Autocomplete can reuse the page only if a previous page exists. Both URLs are
            // rebuilt and decoded so that host and language pair can be compared.
            if ((lastQuery != null) && (inQuery.getIsAutocomplete())) {
                // try autocompletion if
                // the language pair has not changed
                // the online / offline mode has not changed
                final String shouldUrl = UrlComposer.getUrl(inQuery, false, useOfflineMode);
                final String lastUrltemp = UrlComposer.getUrl(lastQuery, false, lastQueryWasOffline);

                UrlComponents lastUrl = UrlDecomposer.decodeUrl(lastUrltemp);
                UrlComponents shouldUrlComponents = UrlDecomposer.decodeUrl(shouldUrl);
                // A full reload is needed if either URL cannot be decoded, one is local and the
                // other is not, or the language pair differs in both orders. For example, a pair
                // of en and de matches a pair of de and en, but not en and fr.
                if (lastUrl == null || shouldUrlComponents == null
                        || lastUrl.isLocal() != shouldUrlComponents.isLocal()
                        || (!lastUrl.language1.equalsIgnoreCase(shouldUrlComponents.language1)
                        || !lastUrl.language2.equalsIgnoreCase(shouldUrlComponents.language2))
                        && (!lastUrl.language2.equalsIgnoreCase(shouldUrlComponents.language1)
                        || !lastUrl.language1.equalsIgnoreCase(shouldUrlComponents.language2))) {
                    PelvetoApplication.DebugLog(TAG, "searchQuery -> FULL REQUEST lstURL no match " + lastUrltemp);
                    // Loads the dictionary's start page rather than the word. openQuery stays set,
                    // so when that page reports back, queryFinished finds a different query and
                    // searches openQuery again, which can then take the autocomplete path.
                    initAppInterface();
                } else {
                    PelvetoApplication.DebugLog(TAG, "searchQuery -> VALID AutoComplete");
                    // The page already shows this exact word and word type, so nothing is sent and
                    // the timeout is stopped.
                    if (lastUrl.word.equalsIgnoreCase(inQuery.getWord()) && (lastUrl.wordType.equalsIgnoreCase(inQuery.getWordType()))) {
                        PelvetoApplication.DebugLog(TAG, "searchQuery -> Canceled AC because result is already visible");
                        if (!inQuery.isInitQuery()) {
                            getWebViewManager().showMainPage();
                        }
                        stopTimeoutTimer();
                    } else {
                        setSearchText(inQuery.getWord());
                        searchWithAutocomplete();
                    }
                }
            } else {
                // Non-autocomplete queries, and the first query without a previous page, always
                // load a full URL.
                PelvetoApplication.DebugLog(TAG, "searchQuery -> FULL REQUEST last url null");
                searchFullRequest(inUpdateTextfield);
            }
        }
    }

    /**
     * Counts the search for analytics and checks that an offline search can be served. The
     * category is online only when the online path is really used; isOffline catches Online mode
     * with no network. It returns false, after showing the offline page for non-init queries, when
     * offline is needed but the dictionary has no valid registration. needsTracking and
     * markTracked keep each query from being counted twice.
     */
    private boolean trackQuery(PelvetoQuery inQuery, boolean inUseOfflineMode) {
        AppSettings.ConnectionMode theMode = AppSettings.getConnectionMode();
        boolean isOffline = ((theMode == AppSettings.ConnectionMode.Online) && (!isNetworkAvailable())) ? true : false;
        String theCode = inQuery.getDictionary();
        PelvetoApplication.TrackCategory theCategory = PelvetoApplication.TrackCategory.SEARCH_OFFLINE;
        // Update category only if we really use the online system
        if (!inUseOfflineMode && !isOffline) {
            theCategory = PelvetoApplication.TrackCategory.SEARCH_ONLINE;
        } else {
            OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
            if (!theManager.hasValidRegistration(theCode, true)) {
                stopTimeoutTimer();
                if (!inQuery.isInitQuery()) {
                    getWebViewManager().showOfflinePage();
                    if (inQuery.needsTracking()) {
                        PelvetoApplication.trackEvent(theCategory, theCode);
                        inQuery.markTracked();
                    }
                }
                return false;
            }
        }

        if (inQuery.needsTracking()) {
            PelvetoApplication.trackEvent(theCategory, theCode);
            inQuery.markTracked();
        }

        return true;
    }

    /**
     * Loads an empty query page for the pending query's dictionary (or the current one if nothing
     * is pending), so the page's AppInterface is available for later autocomplete updates. The
     * blank page goes in first so the old result is not left visible while the new page loads.
     */
    public void initAppInterface() {
        PelvetoApplication.DebugLog(TAG, "initAppInterface");
        String dictionary = AppSettings.getCurrentDictionary();
        if(openQuery != null){
            dictionary = openQuery.getDictionary();
        }
        PelvetoQuery query = new PelvetoQuery("", "", false, dictionary);
        final String url = UrlComposer.getUrl(query, false, offlineModeOverride(!isNetworkAvailable() | bad_network_force_offline));
        debugLoadUrl(getWebViewManager().getMainWebView(), "file:///android_asset/blank.html", null);
        loadUrlWithCookiesAndHeaders(url);
    }

    /**
     * Loads openQuery as a full signed URL, online or offline by the same rule as searchQuery, and
     * optionally writes its word into the field. openQuery must be set.
     */
    public void searchFullRequest(boolean inUpdate) {
            PelvetoQuery theQuery = openQuery;
        String theWord = theQuery.getWord();

        boolean isOffline = offlineModeOverride(!isNetworkAvailable() || bad_network_force_offline);
        final String theURL = UrlComposer.getUrl(theQuery, false, isOffline);

        PelvetoApplication.DebugLog(TAG, String.format("searchFullRequest(%s): word='%s', isOffline=%s, url=%s", inUpdate, theWord, isOffline, theURL));

        if (inUpdate) {
            setSearchText(theWord);
        }
        loadUrlWithCookiesAndHeaders(theURL);
        // Marks that a full request has been loaded since this manager was built.
        acceptSiteParameterQueryChangedOnce = true;
    }

    /**
     * Loads url in the main WebView with an X-Signature header and, when SignatureComposer
     * supplies cookies, a Cookie header. For example, cookies {"a=1", null, "b=2"} become
     * "a=1;b=2", because null entries are skipped and the rest are joined with semicolons.
     */
    private void loadUrlWithCookiesAndHeaders(final String url) {
        PelvetoApplication.DebugLog(TAG, "really LOAD URL " + url);
        final Map<String, String> additionalHeaders = new HashMap<String, String>();

        // Sign the URL
        additionalHeaders.put("X-Signature", SignatureComposer.getXSignatureHeader(url));

        AtomicReference<String> host = new AtomicReference<String>();
        String cookies[] = SignatureComposer.getCookies(url, host);
        if (cookies != null) {
            String cookie = "";
            for (String s : cookies) {
                if (s != null) {
                    if (!cookie.equals("")) {
                        cookie = cookie + ";";
                    }
                    cookie = cookie + s;
                }
            }
            additionalHeaders.put("Cookie", cookie);
            // Also store the cookies for the main WebView.
            // The cookies also go into the WebView store for the host that getCookies returned
            // through the AtomicReference.
            WebViewManager.setCookies(cookies, getWebViewManager().getMainWebView(), host.get());
        }
        debugLoadUrl(getWebViewManager().getMainWebView(), url, additionalHeaders);
    }

    /**
     * Loads a URL while catching a NullPointerException thrown by the WebView. It reports that
     * exception with the activity's pause, stop and destroy flags instead of crashing. Other
     * exceptions are not caught.
     */
    private void debugLoadUrl(WebView inWebView, String inURL, Map<String, String> inAdditionalHeaders) {
        try {
            inWebView.loadUrl(inURL, inAdditionalHeaders);
        } catch (NullPointerException anException) {
            String theStatus = String.format("Webview Paused: %s /Stopped: %s /Destroyed: %s", MainActivity.wasPaused, MainActivity.wasStopped, MainActivity.wasDestroyed);
            StringWriter theWriter = new StringWriter();
            anException.printStackTrace(new PrintWriter(theWriter));
            ErrorReporting.getInstance().sendCustomReport(String.format("NP Exception in Webview gefunden! URL: %s Status: %s", inURL, theStatus), "NULL_EXCEPTION", theWriter.toString());
        }
    }

    /**
     * Writes word into the search field only when it differs from the current text, so an
     * unchanged field keeps its cursor and fires no events. Blank text brings up the help view and
     * voice button, and other text brings up the result page and clear button.
     */
    public void setSearchText(String word) {
        PelvetoApplication.DebugLog("SearchManager", "setSearchText " + word);
        synchronized (searchText) {
            String currentText = searchText.getText().toString();
            if (!currentText.equals(word)) {
                // The watcher fires during setText. This flag makes onSearchTextChanged skip
                // starting a search for text written by code.
                suppressEditEvents = true;
                searchText.setText(word);
                try {
                    searchText.setSelection(searchText.length());
                } catch(IndexOutOfBoundsException e){
                 PelvetoApplication.printStackTrace(e);
                }

                if (word.trim().length() < 1) {
                    getWebViewManager().showHelpView();
                    toggleTextAreaButtons(false, true);
                } else {
                    getWebViewManager().showMainPage();
                    toggleTextAreaButtons(true, false);
                }
                suppressEditEvents = false;
            }
        }
    }

    public String getSearchText() {
        synchronized (searchText) {
            return searchText.getText().toString();
        }
    }

    /**
     * Enlarges the view's touch area by half its width on every side. For example, a 40 px wide
     * button gains 20 px on each edge. A parent holds only one TouchDelegate, so the latest call
     * replaces the earlier one.
     */
    private void expandTouchArea(final View delegate)
    {
        final View parent = (View) delegate.getParent();
        parent.post( new Runnable() {
            // Post in the parent's message queue to make sure the parent
            // lays out its children before we call getHitRect()
            @Override
            public void run() {
                final Rect r = new Rect();
                delegate.getHitRect(r);
                final int extension = Math.round(r.width()*0.5f);
                r.top -= extension;
                r.left -= extension;
                r.bottom += extension;
                r.right += extension;
                parent.setTouchDelegate( new TouchDelegate(r, delegate));
            }
        });
    }

    /**
     * Shows at most one of the clear and voice buttons, and clear takes priority. (true, any)
     * shows clear, (false, true) shows voice, and (false, false) hides both.
     */
    private void toggleTextAreaButtons(Boolean showClear, Boolean showVoice) {
        if (!showVoice) {
            voiceSearch.setVisibility(View.GONE);
        }
        if (!showClear) {
            searchTextClear.setVisibility(View.GONE);
        }
        if (showClear) {
            searchTextClear.setVisibility(View.VISIBLE);
            expandTouchArea(searchTextClear);
            voiceSearch.setVisibility(View.GONE);
        }
        if (!showClear && showVoice) {
            voiceSearch.setVisibility(View.VISIBLE);
            expandTouchArea(voiceSearch);
        }
    }

    /**
     * Schedules a fresh level-0 timeout of TIMEOUT_NO_OFFLINE ms and turns on the progress bar.
     */
    private void startTimeoutTimer() {
        PelvetoApplication.DebugLog(TAG, "startTimeoutTimer");
        setCurrentTimeOutRunnable(new TimeOutRunnable(0), TIMEOUT_NO_OFFLINE);
        // Restart the ping if it has not run for longer than its interval.
        if (bad_network_force_offline && AppSettings.getConnectionMode() != AppSettings.ConnectionMode.Offline && System.currentTimeMillis() - last_ping_time >= RECHECK_CONNECTION_TIMEOUT + 10) {
            PelvetoApplication.DebugLog(TAG, "Restarting ping in bad network, since it did not run for a long time");
            startPingTimer(500);
        }
        setShowProgress(true);
    }

    public boolean getShowProgress() {
        return showProgress;
    }

    /**
     * Applies the progress state on the UI thread. Nothing happens when no progress bar is set or
     * when the state does not change.
     */
    protected void setShowProgress(final boolean inShowProgress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar == null) {
                    return;
                }
                if (showProgress != inShowProgress) {
                    showProgress = inShowProgress;
                    // Before Lollipop, a determinate bar is animated from 0 to 90 over 30 seconds
                    // after a 500 ms delay, with a decelerating curve so it slows near the end.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if (inShowProgress) {
                            ObjectAnimator theAnimator = ObjectAnimator.ofInt(progressBar, "progress", 90);
                            progressBar.setProgress(0);
                            progressBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pelveto_transparent));
                            progressBar.setVisibility(View.VISIBLE);
                            theAnimator.setStartDelay(500);
                            theAnimator.setDuration(30000);
                            theAnimator.setInterpolator(new DecelerateInterpolator());
                            theAnimator.start();
                        } else {
                            progressBar.clearAnimation();
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // Showing the indeterminate progress is delayed; the current state is read
                        // again when the delay has passed.
                        if (inShowProgress) {
                            Handler theHandler = new Handler();
                            theHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setIndeterminate(showProgress);
                                }
                            }, PROGRESS_BAR_DELAY);
                        } else {
                            progressBar.setIndeterminate(inShowProgress);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels any pending timeout and hides the progress bar.
     */
    private void stopTimeoutTimer() {
        PelvetoApplication.DebugLog(TAG, "stopTimeOutTimer");
        setCurrentTimeOutRunnable(null, 0);
        setShowProgress(false);
    }

    /**
     * Applies only to text inserted at the start of the field. Leading whitespace is dropped from
     * the insertion, and an insertion made only of whitespace is rejected. For example, typing "
     * ab" at position 0 inserts "ab", and typing "  " inserts nothing. Returning null keeps the
     * input unchanged.
     */
    public static final InputFilter LEFT_SPACE_FILTER = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence inSource, int inStart, int inEnd, Spanned inDestination, int inDestinationStart, int inDestinationEnd) {
            if (inDestinationStart != 0) {
                return (null);
            }
            for (int theIndex = inStart; theIndex < inEnd; theIndex++) {
                if (!Character.isWhitespace(inSource.charAt(theIndex))) {
                    return ((theIndex != 0) ? inSource.subSequence(theIndex, inEnd) : (null));
                }
            }
            return ("");
        }
    };

    /**
     * Records the finished query and whether it came from the local server. If it matches the open
     * query, the search is done. If it differs, the open query is searched again, at most
     * repetitionLimit times, before it is dropped.
     */
    public void queryFinished(PelvetoQuery inQuery, boolean wasOffline) {
        PelvetoApplication.DebugLog(TAG, "queryFinished " + inQuery);
        if (inQuery != null) {
            lastQueryWasOffline = wasOffline;
            lastQuery = inQuery;
            // An empty result with an empty field shows the help view. Anything else shows the
            // result page and is added to history.
            if ((inQuery.isEmpty()) && (searchText.getText().toString().trim().length() <= 0)) {
                getWebViewManager().showHelpView();
            } else {
                getWebViewManager().showMainPage();
                appendToHistory(inQuery);
            }
            // With nothing pending, this result only stops the timeout.
            if (openQuery == null) {
                stopTimeoutTimer();
            } else if (openQuery.equals(inQuery)) {
                PelvetoApplication.DebugLog(TAG, "queryfinished -> lastquery done");
                repetitionCounter=0;
                // Each confirmed query counts toward hiding the teaser.
                if (AppSettings.getShowOfflineDictTeaser()) {
                    queryCount++;
                    if (queryCount >= 10) {
                        AppSettings.setShowOfflineDictTeaser(false);
                    }
                }
                synchronized (openQueryLock) {
                    openQuery = null;
                }
                stopTimeoutTimer();
            } else {
                PelvetoApplication.DebugLog(TAG, "queryfinished -> continue with open inQuery");
                PelvetoApplication.DebugLog(TAG, "::open:" + openQuery.toJSON());
                PelvetoApplication.DebugLog(TAG, "::inQuery:" + inQuery.toJSON());
                // A mismatch searches openQuery again, and the limit stops endless reloads. With
                // repetitionLimit 5, five mismatches in a row re-search, and the sixth drops
                // openQuery.
                if(repetitionCounter < repetitionLimit) {
                    searchQuery(openQuery, false);
                    repetitionCounter++;
                } else {
                    synchronized (openQueryLock) {
                        stopTimeoutTimer();
                        openQuery = null;
                        repetitionCounter=0;
                    }
                }
            }
            PelvetoApplication.DebugLog(TAG, "finished " + lastQuery.toString());
        }
        if (lastQuery != null) {
            PelvetoApplication.DebugLog(TAG, "lastquery " + lastQuery.toString());
        }

        if (openQuery != null) {
            PelvetoApplication.DebugLog(TAG, "openquery " + openQuery.toString());
        }
    }

    /*
    *   OFFLINE MODE CONTROLS FOR DICTIONARY SERVER
    */

    public void prepareOfflineMode(String dictionary) {
        PelvetoApplication.DebugLog(TAG, "prepareOfflineMode " + dictionary);
        prepareOfflineModeTimer.cancel();
        prepareOfflineModeTimer = new Timer();

        PelvetoJni.searchManager = this;
        if (AppSettings.getConnectionMode() == AppSettings.ConnectionMode.Online) {
            PelvetoApplication.DebugLog(TAG, "prepareOfflineMode cancelled in online only mode");
        } else if (PelvetoApplication.isBlockedWhileUnzipping()) {
            PelvetoApplication.DebugLog(TAG, "prepareOfflineMode blocked for unzipping");
            startPrepareOfflineModeTimer(dictionary);
        } else if (OfflineDictionaryManager.getInstance().hasValidRegistration(dictionary, true)) {
            PelvetoApplication.DebugLog(TAG, "prepareOfflineMode START SERVER");
            PelvetoJniServerThread.start(dictionary);
        } else {
            // Without a registered dictionary the offline path is unusable, so the forced-offline
            // flag is cleared before the server thread is started with an empty name.
            bad_network_force_offline = false;
            PelvetoApplication.DebugLog(TAG, "prepareOfflineMode NO INSTALLED DICTIONARY");
            PelvetoJniServerThread.start("");
        }
    }

    /*
    *   GETTERS AND SETTERS
    */

    public WebViewManager getWebViewManager() {
        return webViewManager;
    }

    public Activity getActivity() {
        return activity;
    }

    public SearchManagerActivity getSearchManagerActivity() {
        return searchManagerActivity;
    }

    public ScriptInterface getScriptInterface() {
        return scriptInterface;
    }


    /**
     * Shows exactly one logo, the small one when showSmall is true. It does nothing unless both
     * logos were supplied.
     */
    private void toggleLogos(Boolean showSmall) {
        if (logoLarge == null | logoSmall == null) {
            return;
        }
        if (showSmall) {
            logoSmall.setVisibility(View.VISIBLE);
            logoLarge.setVisibility(View.GONE);
        } else {
            logoLarge.setVisibility(View.VISIBLE);
            logoSmall.setVisibility(View.GONE);
        }
    }

    /*
    * Listeners for the search text field.
    */
    private class SearchTextFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            PelvetoApplication.DebugLog(TAG, "onFocusChange");
            if (!hasFocus) {
                hideKeyboard();
            } else {
                showKeyboard();
            }
        }
    }

    /**
     * Sends every text change, including changes written by code, to onSearchTextChanged, which
     * checks suppressEditEvents.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence inText, int inStart, int inBefore, int inCount) {
            onSearchTextChanged(inText.toString());
        }

        @Override
        public void afterTextChanged(Editable inEditable) {
        }
    }

    private class SearchTextEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            PelvetoApplication.DebugLog(TAG, "onEditorAction ");
            boolean consumed = false;
            // Only Enter key events are handled. Editor actions without a key event are not
            // consumed.
            // The key-up of the same Enter is consumed without a second search.
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideKeyboard();
                    searchWord(v.getText().toString(), false, false);
                    // Moving focus to the visible web view takes it away from the search field
                    // after the search starts.
                    View theView = getWebViewManager().getVisibleView();
                    theView.requestFocus();
                }
                consumed = true;
            }
            return (consumed);
        }
    }

    /**
     * A logo tap brings up the help view and gives it focus.
     */
    private class LogoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View inView) {
            getWebViewManager().showHelpView();
            View theView = getWebViewManager().getHelpWebView();
            theView.requestFocus();
        }
    }

    /**
     * Steps back in history by re-running the entry returned by getNext, switching the activity's
     * dictionary first. With limitedToSession, entries marked old are not searched, and false is
     * returned in that case as well as when no entry exists.
     */
    public boolean historyBack(boolean limitedToSession) {
        boolean found = false;
        History history = History.getInstance();
        if (history.hasNext()) {
            PelvetoQuery query = history.getNext();
            if(!limitedToSession || !query.getHistoryOld()) {
                if (searchManagerActivity != null) {
                    searchManagerActivity.changeDictionary(query.getDictionary());
                }
                searchQuery(query, true);
                found = true;
            }
        }
        return found;
    }

    /**
     * Steps forward in history by re-running the entry returned by getPrevious. It returns false
     * only when no such entry exists.
     */
    public boolean historyForward() {
        boolean found = false;
        History history = History.getInstance();
        if (history.hasPrevious()) {
            PelvetoQuery query = history.getPrevious();
            if (searchManagerActivity != null) {
                searchManagerActivity.changeDictionary(query.getDictionary());
            }
            searchQuery(query, true);
            found = true;
        }
        return found;

    }

    /**
     * Compares two language pairs after removing hyphens, lower-casing and trimming. Both must be
     * four characters long and match directly or with their halves swapped. For example, "en-de"
     * and "DEEN" become "ende" and "deen", and swapping "deen" gives "ende", so the result is
     * true.
     */
    public boolean dictionaryEqual(String inLeft, String inRight) {
        String theLeft = inLeft.replace("-", "").toLowerCase().trim();
        String theRight = inRight.replace("-", "").toLowerCase().trim();
        boolean result = (theLeft.length() == 4) && (theRight.length() == 4) && ((theLeft.equals(theRight)) || (theLeft.equals(theRight.substring(2) + theRight.substring(0, 2))));
        return (result);
    }

    public boolean getIgnoreScriptInterfaceEvents() {
        return (ignoreScriptInterfaceEvents);
    }

    /**
     * Locks on the Boolean object held in the field at the time of the call, then replaces it.
     */
    public void setIgnoreScriptInterfaceEvents(boolean lock) {
        PelvetoApplication.DebugLog(TAG, "setIgnoreScriptInterfaceEvents: " + lock);
        synchronized (ignoreScriptInterfaceEvents) {
            ignoreScriptInterfaceEvents = lock;
        }
    }

    /**
     * Escapes a string for a JavaScript literal. The backslash is replaced first so the
     * backslashes added by later replacements are not doubled. For example, it's becomes it\'s.
     */
    public static String escapeJSString(String inString) {
        return (inString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("'", "\\'"));
    }

    public void showKeyboard() {
        InputMethodManager in = (InputMethodManager) PelvetoApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard does.
        in.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
        searchText.requestFocus();
    }

    /**
     * Hides the keyboard and moves focus to the visible web view. It does nothing when no view is
     * visible, because focus would have no target.
     */
    public void hideKeyboard() {
        if (getWebViewManager().getVisibleView() != null) {
            InputMethodManager in = (InputMethodManager) PelvetoApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            getWebViewManager().getVisibleView().requestFocus();
        }
    }

    public void onSearchTextChanged(String inText) {
        String theText = inText;
        PelvetoApplication.DebugLog(TAG, "onTextChanged, '" + theText + "' suppress: " + suppressEditEvents);
        // With the SwiftKey keyboard the text is trimmed before use.
        if ((getSearchManagerActivity()!=null) && getSearchManagerActivity().usingSwiftKey()) {
            theText = inText.trim();
        }
        // A field emptied by the user cancels the pending search, blocks page callbacks and
        // returns to the help view with a random help page.
        if (theText.trim().length() == 0) {
            toggleTextAreaButtons(false, true);
            if (!suppressEditEvents) {
                stopTimeoutTimer();
                synchronized (openQueryLock) {
                    if (lastQuery != null) {
                        // lastQuery keeps its dictionary and autocomplete flag but drops the old
                        // word. A later search is therefore not matched against the page that
                        // showed that word.
                        lastQuery = new PelvetoQuery(" ", "", lastQuery.getIsAutocomplete(), lastQuery.getDictionary(), false);
                    }
                    openQuery = null;
                    ignoreScriptInterfaceEvents = true;
                }
                setIgnoreScriptInterfaceEvents(true);
                getWebViewManager().showHelpView();
                searchWord(theText, false, true);
                setShowProgress(false);
                getScriptInterface().showRandomHelpPage(getWebViewManager().getHelpWebView());
            }
        } else {
            toggleTextAreaButtons(true, false);
            if (!suppressEditEvents) {
                // Each user edit with content starts an autocomplete search. Text written by
                // setSearchText is skipped.
                searchWord(theText, false, true);
            }
        }
    }

    /**
     * Reads and clears reloadOnNextInteraction in one step, so a good-network signal triggers at
     * most one reload.
     */
    public void userInteraction(){
        boolean reload =false;
        synchronized(reloadOnNextInteraction){
            reload = reloadOnNextInteraction;
            reloadOnNextInteraction = false;
        }
        PelvetoApplication.DebugLog(TAG, "userInteraction RELOAD: " + reload);
        if(reload)
            reload();
    }

    /**
     * Builds a completed schema.org SearchAction for App Indexing whose object carries the given
     * name, description and app URL.
     */
    public Action getAppIndexAction(String name, String description, String appURL) {
        Uri appUri = Uri.parse(appURL);
        Thing object = new Thing.Builder()
                .setName(name)
                .setDescription(description)
                .setUrl(appUri)
                .build();

        return new Action.Builder("http://schema.org/SearchAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }
    /**
     * Ends the current App Indexing action if there is one, then always disconnects the client.
     */
    public void stopAppIndex(){
        if(currentAppIndexAction != null)
            AppIndex.AppIndexApi.end(googleClient, currentAppIndexAction);
        currentAppIndexAction = null;
        googleClient.disconnect();
    }
    /**
     * Ends any previous action first, then connects the client and starts indexing the new action.
     */
    public void startAppIndex(Action action){
        if(currentAppIndexAction!=null)
            stopAppIndex();
        currentAppIndexAction = action;
        googleClient.connect();
        AppIndex.AppIndexApi.start(googleClient, action);
    }

    /**
     * With suggestions off, the visible-password variation keeps keyboards from offering
     * suggestions that the no-suggestions flag alone may not stop.
     */
    public void setKeyboardSuggestions(Boolean inUseSuggestions) {
        if (inUseSuggestions) {
            searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            // Suggestions are turned off, and the visible-password variation keeps keyboards from
            // offering them anyway.
            searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // setInputType can switch password variations to a monospace face, so the light sans-serif
        // face is set again after either choice.
        searchText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * This triggers an OnClick Action on the clear search text button.
     */
    public void clearSearchText() {
        // Runs the clear listener from updateViewComponents, so the pending query, field and App
        // Indexing are reset exactly as on a tap.
        searchTextClear.callOnClick();
    }

    /**
     * Applies the user's connection mode to a computed offline decision. Auto keeps the computed
     * value, Online always gives false, and Offline always gives true. For example, a computed
     * true (no network) still gives false in Online mode.
     */
    private boolean offlineModeOverride(boolean inOriginalMode) {
        boolean resultMode = inOriginalMode;
        switch (AppSettings.getConnectionMode()) {
            case Auto:
                // do nothing
                break;
            case Online:
                resultMode = false;
                break;
            case Offline:
                resultMode = true;
                break;
        }
        return resultMode;
    }
}
