/*
 * Keeps three overlapping views: a main web view, a help web view and an offline panel. It
 * switches between them, and after each showView call only the requested one is visible and it is
 * recorded as the current view. setupWebView prepares any WebView: it enables scripting, installs
 * a user agent built from app and device data, attaches the page client and the "Android" script
 * bridge, and hides the keyboard on touch. showHelpView decides when to reload the help page and
 * with which query parameters. The waiting and offline helpers change the offline panel's contents
 * after showing it. The static cookie helpers clear cookies, then set the given ones for a host.
 */
package com.pelveto.pelveto.browserInteraction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.search.SearchManager;
import com.pelveto.pelveto.translationService.TranslationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewManager {
    public static final String TAG = "WebViewManager";
    /**
     * Captures the non-whitespace token after "Chrome/", case-insensitively; for example
     * "Chrome/1.2.3 Mobile" yields "1.2.3".
     */
    public static final Pattern CHROME_VERSION_PATTERN = Pattern.compile("\\bChrome/(\\S+)", Pattern.CASE_INSENSITIVE);

    private final WebView mainWebView;
    private final WebView helpWebView;
    private final View offlineView;
    private final Context context;
    private final TextView offlineTextTitle;
    private final TextView offlineTextLoading;
    private final TextView offlineHint;
    private final ProgressBar offlineProgress;
    private final Button offlineButtonPreferences;
    private final View offlineSeparatorLine;
    /**
     * The last view passed to showView; it is null until the first call, so showView checks it
     * before hiding it.
     */
    private View visibleView;

    // last animation time
    // 0, default, means not animated
    private long lastAnimationTime = 0;

    /**
     * The tags only label views in debug logs. The offline panel's child views are looked up once
     * here and reused by showWaitingPage and showOfflinePage.
     */
    public WebViewManager(WebView inMainView, WebView inHelpView, View inOfflineView, Context inContext) {
        PelvetoApplication.DebugLog(TAG, "Construct");

        mainWebView = inMainView;
        mainWebView.setTag("Main");

        helpWebView = inHelpView;
        helpWebView.setTag("Help");

        context = inContext;

        offlineView = inOfflineView;
        offlineView.setTag("Offline");
        offlineTextTitle = (TextView)inOfflineView.findViewById(R.id.main_offine_title);
        offlineTextLoading = (TextView)inOfflineView.findViewById(R.id.main_offline_subtitle);
        offlineHint = (TextView)inOfflineView.findViewById(R.id.main_offline_downloadhint);
        offlineProgress = (ProgressBar)inOfflineView.findViewById(R.id.main_offline_progress);
        offlineButtonPreferences = (Button)inOfflineView.findViewById(R.id.main_offline_buttonsettings);
        offlineSeparatorLine = inOfflineView.findViewById(R.id.separator);

        offlineButtonPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                SearchManager theManager = MainActivity.searchManager;
                // The button opens the offline dictionary screen from the search manager's
                // activity, and does nothing if the manager or its activity is null.
                if (theManager != null && theManager.getActivity() != null) {
                    Activity theActivity = theManager.getActivity();
                    Intent theIntent = new Intent(theActivity, OfflineDictionaryActivity.class);
                    theActivity.startActivity(theIntent);
                }
            }
        });
    }

    public WebView getMainWebView() { return mainWebView; }
    public WebView getHelpWebView() { return helpWebView; }
    /**
     * Compares by reference, so it is true only after showView last received the help web view.
     */
    public boolean isShowingHelpView() { return getVisibleView() == getHelpWebView(); }
    public View getOfflineView() { return offlineView; }

    public View getVisibleView() { return visibleView; }

    /**
     * Runs a javascript: URL in whatever page the help view holds, passing the two values as
     * literals, for example updateCopyNotificationPermission(true, false);.
     */
    public void updateTranslationServiceButtons() {
        //noinspection ConstantConditions
        String theScript = String.format("javascript:updateCopyNotificationPermission(%s, %s);", TranslationService.hasPermission(), TranslationService.getShouldDisplayTranslations());
        getHelpWebView().loadUrl(theScript);
    }

    /**
     * Callers pass the view plus an optional client and bridge; a null client or bridge leaves
     * that part of the view unchanged.
     */
    public void setupWebView(WebView inWebView, WebViewClient inClient, ScriptInterface inScriptInterface) {
        PelvetoApplication.DebugLog(TAG, "setupWebView");

        WebSettings theSettings = inWebView.getSettings();
        String theUserAgent = theSettings.getUserAgentString();
        Matcher theMatcher = CHROME_VERSION_PATTERN.matcher(theUserAgent);
        // Stays "0" when the user agent has no Chrome token, so the custom user agent always gets
        // a value.
        String theChromeVersion = "0";

        // Passing true also deletes the disk cache, not just the in-memory one.
        inWebView.clearCache(true);
        if (theMatcher.find()) {
            // The pattern has exactly one group, so this passes whenever find succeeds.
            if (theMatcher.groupCount() > 0) {
                theChromeVersion = theMatcher.group(1);
            }
        }

        // get a comma separated list of the supported abis
        String theSupportedABIs;
        // Before API 21 only the two legacy ABI fields exist. Later versions join every supported
        // ABI, for example arm64-v8a and armeabi-v7a become "arm64-v8a,armeabi-v7a".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            theSupportedABIs = Build.CPU_ABI + "," + Build.CPU_ABI2;
        } else {
            StringBuilder theBuilder = new StringBuilder();

            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                if (i > 0) {
                    theBuilder.append(",");
                }
                theBuilder.append(Build.SUPPORTED_ABIS[i]);
            }
            theSupportedABIs = theBuilder.toString();
        }

        // create user agent string for browser interaction
        theUserAgent = context.getString(R.string.app_user_agent,
                PelvetoApplication.getAppVersion(),
                PelvetoApplication.getAppRevision(),
                Build.VERSION.CODENAME + Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                theSupportedABIs.replace("(", "[").replace(")", "]").replace(";", "_"),
                theChromeVersion,
                Build.DEVICE.replace("(", "[").replace(")", "]").replace(";", "_"),
                Build.MODEL.replace("(", "[").replace(")", "]").replace(";", "_")
        );

        // Scripting must be on for the javascript: calls in updateTranslationServiceButtons and
        // for the "Android" bridge to work.
        theSettings.setJavaScriptEnabled(true);
        theSettings.setDomStorageEnabled(true);

        // The string formatted above from app_user_agent has "(" and ")" turned into "[" and "]"
        // and ";" into "_" in the ABI, device and model values, so a model "X (A;B)" appears as "X
        // [A_B]". The same string is also saved in AppSettings.
        theSettings.setUserAgentString(theUserAgent);
        AppSettings.setUserAgent(theUserAgent);

        theSettings.setBuiltInZoomControls(false);

        inWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        inWebView.setScrollbarFadingEnabled(true);

        // Applies only when both conditions hold: API below 21 and an x86 value in either legacy
        // ABI field. The view then draws on a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (Build.CPU_ABI.contains("x86") || Build.CPU_ABI2.contains("x86"))) {
            PelvetoApplication.DebugLog(TAG, "(x64 && API<21) --> disable hardware acceleration");
            // disable hardware acceleration for x86 devices below API 21
            inWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (inClient != null) {
            inWebView.setWebViewClient(inClient);
        }
        if (inScriptInterface != null) {
            inWebView.addJavascriptInterface(inScriptInterface, "Android");
        }

        // The debugging switch is static and applies to every WebView in the process; it follows
        // the debug-mode setting and exists only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(AppSettings.getDebugModeEnabled());
        }

        // Returning false lets the WebView still receive the touch for scrolling and taps after it
        // takes focus and the keyboard is hidden.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        };
        inWebView.setOnTouchListener(listener);
    }

    /**
     * The early return tests the view's own visibility, not visibleView. Each time the help view
     * is shown, its translation buttons are refreshed.
     */
    public void showView(View inView) {
        PelvetoApplication.DebugLog(TAG, "showWebView show " + inView.getTag() + "(hardwareAcceleration: " + (inView.isHardwareAccelerated() ? "true" : "false") + ")");
        if (inView.getVisibility() == View.VISIBLE) {
            PelvetoApplication.DebugLog(TAG, "showWebView DUPLICATE");
            return;
        }

        if (visibleView != null) {
            visibleView.setVisibility(View.INVISIBLE);
        }

        // Hides every view other than the target, not just the previous one, so a view made
        // visible elsewhere does not stay on top.
        if (inView != mainWebView) {
            PelvetoApplication.DebugLog(TAG, "showWebView hide mainWebView");
            mainWebView.setVisibility(View.INVISIBLE);
        }
        if (inView != helpWebView) {
            PelvetoApplication.DebugLog(TAG, "showWebView hide helpWebView");
            helpWebView.setVisibility(View.INVISIBLE);
        }
        if (inView != offlineView) {
            PelvetoApplication.DebugLog(TAG, "showWebView hide OfflineView");
            offlineView.setVisibility(View.INVISIBLE);
        }

        inView.setVisibility(View.VISIBLE);
        // The views overlap, so the shown one is also raised in drawing order.
        inView.bringToFront();
        visibleView = inView;

        if (inView == helpWebView) {
            updateTranslationServiceButtons();
        }
    }
    public void showHelpView() {
        PelvetoApplication.DebugLog(TAG, "showInfoPage");

        String theURL = PelvetoApplication.getLocalizedAssetPath("help.html");
        // getUrl is null before any load; equalsIgnoreCase(null) is then false, which forces a
        // reload.
        String theCurrentURL = helpWebView.getUrl();

        if (theCurrentURL != null) {
            // Strips the query string before comparing, so ".../help.html?firstRun=1&page=0"
            // matches ".../help.html".
            theCurrentURL = theCurrentURL.replaceAll("\\?.*$", "");
        }

        // Reload the help page if another page is loaded or the last load is older than 30 seconds
        if (!theURL.equalsIgnoreCase(theCurrentURL) || System.currentTimeMillis() - lastAnimationTime > 30000 /* 30s */) {
            long theCount = AppSettings.getAppStartCount();
            int thePage;

            // Page 3 is chosen when the start count leaves remainder 2 modulo 3, or when the count
            // is positive and page 3 was never shown. For example, count 5 gives page 3; count 4
            // with page 3 already shown gives 0; count 0 gives 0.
            if (theCount % 3 == 2 || (theCount > 0 && !AppSettings.hasDisplayedHelpPage(3))) {
                thePage = 3;
            } else {
                thePage = 0;
            }

            // firstRun is 1 only for the first load by this instance, while the timestamp is still
            // zero.
            String theParameters = String.format("?firstRun=%d&page=%d", (lastAnimationTime == 0) ? 1 : 0, thePage);
            helpWebView.loadUrl(theURL + theParameters);
            // Updating the timestamp here means only loads restart the 30-second window; merely
            // showing the help view does not.
            lastAnimationTime = System.currentTimeMillis();
            AppSettings.setHasHelpPageDisplayed(thePage);
        }

        showView(helpWebView);
    }
    public void showMainPage() {
        PelvetoApplication.DebugLog(TAG, "showMainPage");
        if (mainWebView != null) {
            showView(mainWebView);
        }
    }
    /**
     * The panel is shown first and its contents set afterwards: the wait title, spinner and
     * subtitle appear, while the hint and settings button are hidden. The separator is left as it
     * was.
     */
    public void showWaitingPage() {
        PelvetoApplication.DebugLog(TAG, "showWaitingPage");

        if (offlineView != null) {
            showView(offlineView);

            offlineTextTitle.setText(PelvetoApplication.getAppContext().getString(R.string.string_offlinedialog_please_wait));
            offlineTextLoading.setVisibility(View.VISIBLE);
            offlineProgress.setVisibility(View.VISIBLE);
            offlineHint.setVisibility(View.GONE);
            offlineButtonPreferences.setVisibility(View.GONE);
        }
    }

    /**
     * The hint text depends on the connection mode: one message for Online, another for Offline,
     * and a general description for any other mode.
     */
    public void showOfflinePage() {
        PelvetoApplication.DebugLog(TAG, "showOfflinePage");

        if (offlineView != null) {
            AppSettings.ConnectionMode theMode = AppSettings.getConnectionMode();
            showView(offlineView);

            offlineTextTitle.setText(R.string.string_offlinedialog_no_internet);
            offlineTextLoading.setVisibility(View.GONE);
            offlineProgress.setVisibility(View.GONE);
            if(theMode == AppSettings.ConnectionMode.Online) {
                offlineHint.setText(R.string.error_when_mode_is_online);
            } else if(theMode == AppSettings.ConnectionMode.Offline) {
                offlineHint.setText(R.string.error_when_mode_is_offline);
            } else {
                offlineHint.setText(R.string.string_offlinedialog_long_description);
            }
            offlineTextTitle.setVisibility(View.VISIBLE);
            offlineSeparatorLine.setVisibility(View.VISIBLE);
            offlineHint.setVisibility(View.VISIBLE);
            offlineButtonPreferences.setVisibility(View.VISIBLE);
        }
    }

    public static void setCookies(String[] inCookies, WebView inView, String inHost) {
        CookieManager theManager = CookieManager.getInstance();
        // Turns on cookie acceptance for the whole app, not just for inView.
        theManager.setAcceptCookie(true);

        // Below API 21, all cookies are removed before the new ones are set, and sync persists
        // them. From API 21 on, only session cookies are removed; the new ones are set once that
        // asynchronous removal is done, and flush persists the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            theManager.removeSessionCookie();
            theManager.removeAllCookie();

            applyCookies(inCookies, inHost, theManager);

            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
        } else {
            // On API 21 and later the new cookies are set only inside this callback, so they may
            // not be in place yet when setCookies returns.
            theManager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean inValue) {
                    applyCookies(inCookies, inHost, theManager);

                    theManager.flush();
                }
            });
        }
    }

    /**
     * Skips null entries. Each remaining string is passed as a single cookie value for inHost.
     */
    protected static void applyCookies(String[] inCookies, String inHost, CookieManager inManager) {
        for (String theValue : inCookies) {
            if (theValue == null) {
                continue;
            }

            PelvetoApplication.DebugLog(TAG, "Set cookie for host: " + inHost);
            inManager.setCookie(inHost, theValue);
        }
    }
}
