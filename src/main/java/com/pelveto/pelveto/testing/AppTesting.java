/*
 * Drives automated tests inside the app through one WebView shared by the whole app. init stores a
 * SearchManager and a WebViewFactory. The WebView is created on its first use, either by
 * executeTest or by showWebView after it exists. Pages loaded in it reach the app through
 * TestingScriptInterface, and pushTestingResult sends results back through that same interface.
 * captureScreen saves a PNG of the activity's window.
 */
package com.pelveto.pelveto.testing;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.search.SearchManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppTesting {

    public static final String TAG = "AppTesting";

    public static interface WebViewFactory {
        WebView createWebView();
    }

    /**
     * The instance is created when getInstance is first called, through Java's class
     * initialization.
     */
    private static class Holder {
        private static final AppTesting INSTANCE = new AppTesting();
    }

    public static AppTesting getInstance() {
        return Holder.INSTANCE;
    }

    private WebView mWebView = null;
    private WebViewFactory mWebViewFactory = null;
    private TestingScriptInterface mScriptInterface = null;
    private SearchManager mSearchManager = null;

    private AppTesting() {
    }

    public void init(SearchManager inSearchManager, WebViewFactory inWebViewFactory) {
        PelvetoApplication.DebugLog(TAG, "Init");
        mWebViewFactory = inWebViewFactory;
        mSearchManager = inSearchManager;
    }

    public void showWebView() {
        // Does nothing until executeTest has created the WebView; setupWebView then returns at
        // once because the view exists.
        if (mWebView != null) {
            setupWebView();
            MainActivity.searchManager.getWebViewManager().showView(mWebView);
        }
    }

    @SuppressWarnings("deprecation")
    private void setupWebView() {
        // Runs only once and needs init to have supplied a factory; before that, no WebView is
        // made.
        if (mWebView == null && mWebViewFactory != null) {
            PelvetoApplication.DebugLog(TAG, "Creating WebView");
            mWebView = mWebViewFactory.createWebView();

            WebSettings theSettings = mWebView.getSettings();

            // The user agent marks requests as coming from testing, for example "Pelveto/x"
            // becomes "PelvetoTesting/x".
            theSettings.setUserAgentString(AppSettings.getUserAgent().replace("Pelveto", "PelvetoTesting"));
            theSettings.setJavaScriptEnabled(true);
            theSettings.setDomStorageEnabled(true);
            theSettings.setBuiltInZoomControls(false);

            mWebView.clearCache(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link opens in this WebView instead of an outside browser, so the test
                    // keeps its script interface.
                    view.loadUrl(url);
                    return true;
                }
            });
            mScriptInterface = new TestingScriptInterface(mSearchManager, mWebView);
            // Pages call into the app under the JavaScript name "TestingScriptInterface".
            mWebView.addJavascriptInterface(mScriptInterface, "TestingScriptInterface");

            // setWebContentsDebuggingEnabled exists only from KitKat (API 19) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public void executeTest(String inTestingURL) {
        if (inTestingURL.startsWith(".test.")) {
            String theTestUrl = inTestingURL.substring(6);
            setupWebView();
            if (mWebView != null) {
                PelvetoApplication.DebugLog(TAG, "Executing " + theTestUrl);
                mWebView.loadUrl(theTestUrl);
            }
        }
    }

    public void pushTestingResult(String inResultId, String inResultData) {
        // Results pushed before the WebView exists are dropped.
        if (mScriptInterface != null) {
            mScriptInterface.injectResult(inResultId, inResultData);
        }
    }

    public View getWebView() {
        return mWebView;
    }

    public void captureScreen(final String inFilename) {
        final SearchManager searchManager = mSearchManager;
        // The drawing cache is read on the UI thread, where the view hierarchy must be accessed.
        mSearchManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View theRootView = searchManager.getActivity().getWindow().getDecorView().getRootView();
                theRootView.setDrawingCacheEnabled(true);
                // The bitmap is taken before the cache is turned off again.
                Bitmap theBitmap = Bitmap.createBitmap(theRootView.getDrawingCache());
                theRootView.setDrawingCacheEnabled(false);
                try {
                    // The file goes into a "screen" folder under the temporary dictionary path;
                    // the quality 100 has no effect on a lossless PNG.
                    String path = OfflineDictionaryManager.getInstance().getTemporaryDictionaryPath("screen", true).getAbsolutePath();
                    FileOutputStream fos = new FileOutputStream(new File(path, inFilename));
                    PelvetoApplication.DebugLog(TAG, "Screenshot  " + path + "/" + inFilename);
                    theBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
