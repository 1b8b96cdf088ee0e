/*
 * Exposes methods that JavaScript in a testing WebView can call so that scripted tests can drive
 * the app. Tests can navigate history, switch the connection mode and dictionary, set or search
 * text, manage offline dictionaries, click views, use the clipboard, switch pages and capture
 * screenshots. Query methods take a JSON array string whose first element is a result id, compute
 * an answer and hand it to injectResult. injectResult posts a javascript: URL on the UI thread
 * that calls TestingScriptInterface.pushResult(id, value) in that same WebView. Actions on views
 * or on the SearchManager's UI are posted with runOnUiThread, because bridge calls arrive off the
 * main thread; settings and singleton managers are called directly.
 */
package com.pelveto.pelveto.testing;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.historyActivity.HistoryActivity;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.SearchManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the WebView that replies go to, the SearchManager whose activity runs every posted UI
 * action, and that activity as a Context for intents, resources and the clipboard.
 */
public class TestingScriptInterface {
    public static final String TAG = "TestingScriptInterface";


    /**
     * The only target of injectResult; the content, help and offline pages are reached through the
     * SearchManager's WebViewManager instead.
     */
    private WebView mWebView;
    private SearchManager mSearchManager;
    /**
     * The same object as mSearchManager.getActivity(), captured once at construction.
     */
    private Context context;

    /**
     * inSearchManager must already have its activity, since it is read here and several methods
     * later cast it to MainActivity.
     */
    public TestingScriptInterface(SearchManager inSearchManager, WebView inWebView) {
        super();
        this.context = inSearchManager.getActivity();
        this.mWebView = inWebView;
        this.mSearchManager = inSearchManager;
    }

    /**
     * Steps back one history entry on the UI thread; the true flag is passed through unchanged.
     */
    @JavascriptInterface
    public void history_back() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.historyBack(true);
            }
        });
    }

    @JavascriptInterface
    public void history_clear() {
        // Clears the History singleton directly on the bridge thread, unlike the back and forward
        // calls, which are posted to the UI thread.
        History.getInstance().clear();
    }

    @JavascriptInterface
    public void history_forward() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.historyForward();
            }
        });
    }

    @JavascriptInterface
    public void history_open() {
        // Starts the history screen from the stored context without a UI-thread hop.
        this.context.startActivity(new Intent(this.context, HistoryActivity.class));
    }

    /**
     * Replies with the history size as a decimal string; for example, three entries give "3". On
     * malformed JSON the stack trace is printed and no reply is sent, so that id never receives a
     * pushResult.
     */
    @JavascriptInterface
    public void history_requestCount(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            // optString(0, "") turns a missing first element into an empty result id instead of
            // throwing.
            this.injectResult(jArray.optString(0, ""), "" + History.getInstance().size());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void connectionMode_request(String inJSONParameterArray) {
        JSONArray jArray;
        // Maps the enum to a fixed word; any mode other than the three checked leaves the reply as
        // "?".
        final AppSettings.ConnectionMode connectionMode = AppSettings.getConnectionMode();
        String result = "?";
        if (connectionMode == AppSettings.ConnectionMode.Offline)
            result = "Offline";
        else if (connectionMode == AppSettings.ConnectionMode.Online)
            result = "Online";
        else if (connectionMode == AppSettings.ConnectionMode.Auto)
            result = "Auto";
        // The mode is read before the JSON is parsed, so bad input only skips the reply.
        try {
            jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), result);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the three setters writes the mode straight into AppSettings without touching the UI;
     * none of them replies.
     */
    @JavascriptInterface
    public void connectionMode_setOffline() {
        AppSettings.setConnectionMode(AppSettings.ConnectionMode.Offline);
    }

    @JavascriptInterface
    public void connectionMode_setOnline() {
        AppSettings.setConnectionMode(AppSettings.ConnectionMode.Online);
    }

    @JavascriptInterface
    public void connectionMode_setAuto() {
        AppSettings.setConnectionMode(AppSettings.ConnectionMode.Auto);
    }



    /**
     * Switches to the dictionary named in element 0 and then refreshes, in that order, so the
     * refresh shows the new dictionary. Both calls cast the activity to MainActivity on the UI
     * thread.
     */
    @JavascriptInterface
    public void currentDictionary_change(String inJSONParameterArray) {
        try {
            JSONArray jArray = new JSONArray(inJSONParameterArray);
            // Copied into a final local so that the Runnable can capture it.
            final String dict = jArray.optString(0, "");
            this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity)mSearchManager.getActivity()).changeDictionary(dict);
                    ((MainActivity)mSearchManager.getActivity()).refresh();  
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with the id AppSettings holds as the current dictionary.
     */
    @JavascriptInterface
    public void currentDictionary_request(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), AppSettings.getCurrentDictionary());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyboard show and hide are delegated to the SearchManager and always posted to the UI
     * thread.
     */
    @JavascriptInterface
    public void keyboard_show() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.showKeyboard();
            }
        });
    }

    @JavascriptInterface
    public void keyboard_hide() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.hideKeyboard();
            }
        });
    }

    /**
     * Feeds element 0 through onSearchTextChanged, the same path that searchText_clear uses with
     * an empty string.
     */
    @JavascriptInterface
    public void searchText_update(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            final String query = jArray.optString(0, "");
            this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mSearchManager.onSearchTextChanged(query);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike searchText_update, writes the text into MainActivity's search box and then calls
     * resumeUpdateUI, in that order.
     */
    @JavascriptInterface
    public void searchText_set(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            final String query = jArray.optString(0, "");
            this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ((MainActivity)mSearchManager.getActivity()).setSearchText(query);
                    ((MainActivity)mSearchManager.getActivity()).resumeUpdateUI();
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a full word search for element 0; the true and false flags are passed to searchWord
     * unchanged.
     */
    @JavascriptInterface
    public void searchText_searchWord(String inJSONParameterArray) {
        try {
            JSONArray jArray = new JSONArray(inJSONParameterArray);
            final String query = jArray.optString(0, "");
            this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mSearchManager.searchWord(query, true, false);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no parameters and sends no reply; it empties the text through onSearchTextChanged.
     */
    @JavascriptInterface
    public void searchText_clear() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.onSearchTextChanged("");
            }
        });
    }

    /**
     * Reads the search text on the bridge thread and replies with it.
     */
    @JavascriptInterface
    public void searchText_request(String inJSONParameterArray) {
        try {
            JSONArray jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), mSearchManager.getSearchText());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the search box focus on the UI thread.
     */
    @JavascriptInterface
    public void searchText_releaseFocus() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.releaseSearchboxFocus();
            }
        });
    }

    /**
     * Replies with a JSON array holding one toJSON() object per offline registration. Because the
     * array is sent as an escaped string, the page receives text and must parse it itself; with no
     * registrations the reply is "[]".
     */
    @JavascriptInterface
    public void offlineDicts_requestInfo(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);

            String theResultId = jArray.optString(0, "");
            PelvetoApplication.DebugLog(TAG, "requestDictionaryData resultId'" + theResultId + "'");

            JSONArray result = new JSONArray();
            for (OfflineDictionaryManager.OfflineDictionaryRegistration reg : OfflineDictionaryManager.getInstance()
                    .getAllOfflineDictionaryRegistrations()) {
                // The order of the entries follows the order of the manager's registration list.
                result.put(reg.toJSON());
            }

            this.injectResult(theResultId, result.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void offlineDicts_cancelAllDownloads() {
        // Cancels downloads through the DictionaryDownloadManager singleton; there are no
        // parameters and no reply.
        DictionaryDownloadManager.getInstance().cancelAllDownloads();
    }

    /**
     * Starts downloading the dictionary id in element 0 with the false flag passed through
     * unchanged; no reply is sent.
     */
    @JavascriptInterface
    public void offlineDicts_startDownload(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            OfflineDictionaryManager.getInstance().startDownloadOfDictionary(jArray.optString(0, ""), false);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void offlineDicts_clearDataFolder() {
        // Clears the offline data root through the manager, with no parameters and no reply.
        OfflineDictionaryManager.getInstance().clearDataRoot();
    }

    /**
     * Looks up the package id in element 0. An unknown id or an invalid package gives null, and
     * then nothing is unregistered.
     */
    @JavascriptInterface
    public void offlineDicts_delete(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            OfflineDictionaryManager.OfflineDictionaryRegistration reg = OfflineDictionaryManager.getInstance()
                    .getValidLocalPackage(jArray.optString(0, ""));
            if (reg != null)
                OfflineDictionaryManager.getInstance().unregisterOfflineLanguages(reg);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a view id name in the app's own package to its int. getIdentifier returns 0 when
     * the name does not exist, and findViewById(0) then finds no view.
     */
    private int findResourceId(String inResourceName) {
        return context.getResources().getIdentifier(inResourceName, "id", context.getPackageName());
    }

    /**
     * Looks up the view on the bridge thread and posts only the click to the UI thread. An unknown
     * name leaves view null and nothing happens, and no reply is sent in either case.
     */
    @JavascriptInterface
    public void event_clickOnView (String inJSONParameterArray) {
        try {
            JSONArray jArray = new JSONArray(inJSONParameterArray);
            final View view = mSearchManager.getActivity().findViewById(findResourceId(jArray.optString(0, "")));
            // Resolves the id a second time only for the log line, which shows the name and the id
            // it maps to.
            PelvetoApplication.DebugLog(TAG, "event_clickOnView " + jArray.optString(0, "") + "," + findResourceId(jArray.optString(0, "")));
            if (view != null) {
                mSearchManager.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        view.callOnClick();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with the text of the first item of the primary clip when that clip is plain text or
     * HTML, and otherwise with an empty string. The non-short-circuit | evaluates both mime
     * checks, with the same outcome as ||.
     */
    @JavascriptInterface
    public void clipboard_request(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
            String result = "";
            if (clipboard.hasPrimaryClip()) {
                ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
                if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                        | clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                    // Only the first item is read, and getText returns its text form, so HTML
                    // markup is not sent.
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                    if (item != null && item.getText() != null)
                        result = item.getText().toString();
                }
            }
            // The JSON is parsed only after the clipboard is read, so a malformed id still reads
            // the clipboard but sends no reply.
            jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), result);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the primary clip with plain text labelled "PelvetoTest"; a missing element stores
     * an empty string.
     */
    @JavascriptInterface
    public void clipboard_store(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            String text = jArray.optString(0, "");
            ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("PelvetoTest", text);
            clipboard.setPrimaryClip(clip);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each pages_show method logs and then switches the visible page on the UI thread. The testing
     * page goes through AppTesting rather than the WebViewManager.
     */
    @JavascriptInterface
    public void pages_showInfoPage() {
        PelvetoApplication.DebugLog(TAG, "pages_showInfoPage");
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.getWebViewManager().showHelpView();
            }
        });
    }

    @JavascriptInterface
    public void pages_showResultPage() {
        PelvetoApplication.DebugLog(TAG, "pages_showResultPage");
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.getWebViewManager().showMainPage();
            }
        });
    }

    @JavascriptInterface
    public void pages_showOfflinePage() {
        PelvetoApplication.DebugLog(TAG, "pages_showOfflinePage");
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.getWebViewManager().showOfflinePage();
            }
        });
    }

    @JavascriptInterface
    public void pages_showTestingPage() {
        PelvetoApplication.DebugLog(TAG, "pages_showTestingPage");
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppTesting.getInstance().showWebView();
            }
        });
    }

    @JavascriptInterface
    public void pages_showWaitingPage() {
        PelvetoApplication.DebugLog(TAG, "pages_showWaitingPage");
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSearchManager.getWebViewManager().showWaitingPage();
            }
        });
    }

    /**
     * Compares the visible view by identity with the help, main, offline and testing views in turn
     * and replies INFO, CONTENT, OFFLINE_WAITING or TESTING. A view that matches none of them
     * gives an empty string.
     */
    @JavascriptInterface
    public void pages_requestActivePage(String inJSONParameterArray) {
        String result = "";
        if (mSearchManager.getWebViewManager().getVisibleView() == mSearchManager.getWebViewManager().getHelpWebView())
            result = "INFO";
        else if (mSearchManager.getWebViewManager().getVisibleView() == mSearchManager.getWebViewManager()
                .getMainWebView())
            result = "CONTENT";
        else if (mSearchManager.getWebViewManager().getVisibleView() == mSearchManager.getWebViewManager()
                .getOfflineView())
            result = "OFFLINE_WAITING";
        else if (mSearchManager.getWebViewManager().getVisibleView() == AppTesting.getInstance().getWebView())
            result = "TESTING";

        try {
            JSONArray jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), result);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the given code in the main content WebView by loading it as a javascript: URL wrapped
     * in a block. The code is inserted unescaped, so it must be a complete script by itself.
     */
    @JavascriptInterface
    public void contentPage_injectJS(final String inJSString) {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PelvetoApplication.DebugLog(TAG, "javascript: { " + inJSString + "}");
                mSearchManager.getWebViewManager().getMainWebView().loadUrl("javascript: { " + inJSString + "}");
            }
        });
    }

    /**
     * Same as contentPage_injectJS, but the code runs in the help WebView.
     */
    @JavascriptInterface
    public void infoPage_injectJS(final String inJSString) {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PelvetoApplication.DebugLog(TAG, "javascript: { " + inJSString + "}");
                mSearchManager.getWebViewManager().getHelpWebView().loadUrl("javascript: { " + inJSString + "}");
            }
        });
    }

    /**
     * Saves element 0 as the testing storage string in AppSettings, which persistentData_request
     * later sends back unchanged.
     */
    @JavascriptInterface
    public void persistentData_store(String inJSONParameters) {
        PelvetoApplication.DebugLog(TAG, "persistentData_store (Params:" + inJSONParameters + ")");
        try {
            JSONArray jArray = new JSONArray(inJSONParameters);
            AppSettings.setTestingStorage(jArray.optString(0, ""));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with the stored testing string under the result id in element 0.
     */
    @JavascriptInterface
    public void persistentData_request(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            PelvetoApplication.DebugLog(TAG, "requestPersistentDataString");
            jArray = new JSONArray(inJSONParameterArray);
            String theResultId = jArray.optString(0, "");
            this.injectResult(theResultId, AppSettings.getTestingStorage());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts OfflineDictionaryActivity from the stored context.
     */
    @JavascriptInterface
    public void openPreferences() {
        PelvetoApplication.DebugLog(TAG, "open preferences");
        context.startActivity(new Intent(context, OfflineDictionaryActivity.class));
    }

    /**
     * Starts MainActivity from the stored context; no flags are added to the intent.
     */
    @JavascriptInterface
    public void openMainActivity() {
        PelvetoApplication.DebugLog(TAG, "open main activity");
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Opens the language pair dialog on the UI thread; this requires the activity to be a
     * MainActivity.
     */
    @JavascriptInterface
    public void openLanguageChooser() {
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((MainActivity) mSearchManager.getActivity()).showLanguagePairDialog();
            }
        });
    }

    /**
     * Echoes element 1 back under the result id in element 0. For example, ["r7","hello"] leads to
     * pushResult("r7","hello"), and a missing second element sends an empty string.
     */
    @JavascriptInterface
    public void sendBack(String inJSONParameterArray) {
        PelvetoApplication.DebugLog(TAG, "sendBack");
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            this.injectResult(jArray.optString(0, ""), jArray.optString(1, ""));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the screen through AppTesting under the file name in element 0, which becomes empty
     * if it is missing; no reply is sent.
     */
    @JavascriptInterface
    public void screenshot_capture(String inJSONParameterArray) {
        JSONArray jArray;
        try {
            jArray = new JSONArray(inJSONParameterArray);
            String filename = jArray.optString(0, "");
            AppTesting.getInstance().captureScreen(filename);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Hands a result back to the testing page's pushResult callback
    public void injectResult(final String inResultId, final String inResult) {
        // Posted to the UI thread because loadUrl must run on the WebView's thread, while callers
        // run on the bridge thread.
        this.mSearchManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PelvetoApplication.DebugLog(TAG, "javascript: { TestingScriptInterface.pushResult(\""
                        + SearchManager.escapeJSString(inResultId) + "\"," + inResult + "); }");
                // Both the id and the value are escaped and wrapped in double quotes, so
                // pushResult always receives two strings; an id "a" with the value 5 runs
                // pushResult("a","5").
                mWebView.loadUrl("javascript: { TestingScriptInterface.pushResult(\""
                        + SearchManager.escapeJSString(inResultId) + "\",\"" + SearchManager.escapeJSString(inResult)
                        + "\"); };");
            }
        });
    }
}
