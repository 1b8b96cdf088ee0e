/*
 * Holds the app's settings as static state backed by one SharedPreferences instance, which
 * initialize must receive before any method that reads or writes preferences runs. Most settings
 * are thin wrappers that map a typed getter and setter onto a preference key through the generic
 * getLong, getBoolean, getString and getStringSet helpers at the end, and each of those writes is
 * committed synchronously. Several values, such as the connection mode, offline teaser flag,
 * script and testing storage, install referrer and download tasks, are read once into static
 * fields and then served from memory, and their setters update both. The download task list is
 * stored as a JSON array string and edited through an in-memory ordered set that is saved back
 * after each change. Other state, such as the offline port, user agent and reload flag, lives only
 * in memory and starts again from its default on each process start.
 */
package com.pelveto.pelveto.configurations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.translationService.TranslationMode;
import com.pelveto.pelveto.translationService.TranslationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {
    public static final String TAG = "APPSETTINGS";

    /**
     * Static flag loaded from the hidden_options preference in initialize and kept in step by
     * setDebugModeEnabled.
     */
    public static boolean DebugMode = false;
    /**
     * Fixed list of log tag names; TAG appears in it as well as the string literals.
     */
    public static final String[] DebugTags = { TAG, "AppLog", "AppTesting", "TestingScriptInterface",
            "FileSystem", "SearchManager", "PelvetoJniServerThread", "WebViewClient", "PELVETOJNI",
            "ScriptInterface", "WebViewManager", "History", "HistoryParser", "MainActivity", "COOKIE_Signature", "UrlComposer", "UrlDecomposer",
            "ODM", "DictDownloadManager", TAG, "ErrorReporting", "OfflineDictionaryActivity", "OfflineDictionaryAdapter" };
    public static final String[] FOCUS_TAGS = { "ODM", "SearchManager", "ScriptInterface", "DictDownloadManager", "MainActivity" };

    /**
     * Preference keys. The stored strings, not the constant names, identify data already saved on
     * a device, so changing a string makes the old value unreachable.
     */
    private static final String key_first_start_ever = "first_start_ever";
    private static final String key_server_url = "server_url";
    private static final String key_use_external_storage = "use_external_storage";
    private static final String key_current_dictionary = "current_dictionary";
    /**
     * The constant name and its stored key string differ; the string "hidden_options" is what is
     * persisted.
     */
    private static final String key_debug_mode_enabled = "hidden_options";
    private static final String key_use_clipboard = "use_clipboard_data";
    private static final String key_preferred_storage_unknown = "target_unknown";
    private static final String key_show_offline_teaser = "show_offline_teaser";
    private static final String key_history_json = "history_json";
    private static final String key_history_length = "history_json_length";
    private static final String key_last_start_successful = "last_start_successful";
    private static final String key_persistent_javascript_storage = "jsStorage";
    private static final String key_persistent_testing_storage = "testingStorage";
    private static final String key_install_referrer = "install_referrer";
    private static final String key_application_crash_data = "ApplicationCrashData";
    private static final String key_preferences_clipboardword = "ClipboardWord";
    private static final String key_preferences_clipboardtime = "ClipboardTime";
    private static final String key_preferences_download_queue = "DownloadQueue";
    private static final String DOWNLOAD_TASKS_KEY = "DownloadsTodo";
    /**
     * Public, unlike most keys, so other classes can refer to this key directly.
     */
    public static final String key_connection_mode = "connection_mode";
    private static final String key_disable_ivw_measurement = "disable_ivw";
    private static final String key_last_staticresources_revision = "last_static_resources_rev";
    private static final String key_test_url = "testUrl";
    private static final String key_host_prefix = "HostPrefix";

    /**
     * Keys used for translation settings. NO_TRANSLATION_LANGUAGE is a stored sentinel that
     * getTranslationServiceLanguage turns back into null.
     */
    public static final String TRANSLATION_SERVICE_LANGUAGE = "translationServiceLanguage";
    public static final String NO_TRANSLATION_LANGUAGE = "none";
    public static final String USED_LANGUAGE_PAIRS = "usedLanguagePairs";
    public static final String ALLOWS_DISPLAY_TRANSLATIONS = "allowsDisplayTranslations";
    public static final String DEFAULT_TRANSLATION_LANGUAGE = "en";
    public static final String SUCCESSFUL_CLIPBOARD_SEARCHES = "successful_clipboard_searches";
    public static final String APP_START_COUNT = "appStartCount";

    /**
     * URL patterns of the remote server
     */
    private static String serverUrlPattern, serverUrlPatternCanonical;
    /**
     * Cached copies of the server_url and HostPrefix preferences, loaded in initialize and updated
     * by their setters together with the stored value.
     */
    private static String overrideServerUrl;
    private static String hostPrefix;
    private static String appVersionQueryparameter;
    /**
     * Built lazily by getAppVersionCookieValue and then kept for the life of the process.
     */
    private static String appVersionCookieValue;
    /**
     * In-memory only and 0 until setOfflinePort is called.
     */
    private static int offlinePort;
    private static SharedPreferences sharedPreferences;
    /**
     * Keeps every registered listener referenced from a static list. SharedPreferences holds
     * change listeners only weakly, so without this list a listener could be garbage-collected and
     * stop receiving changes.
     */
    private static List listenerHolder = new ArrayList();
    /**
     * In-memory only and not read from or written to preferences.
     */
    private static boolean isOffline = false;

    /**
     * Returns null until initialize or setSharedPreferences has run, so every preference helper
     * below would then throw a NullPointerException.
     */
    protected static SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
    protected static void setSharedPreferences(SharedPreferences inSharedPreferences) {
        sharedPreferences = inSharedPreferences;
    }

    public static Context getContext() {
        return PelvetoApplication.getAppContext();
    }

    public static boolean isOffline() {
        return isOffline;
    }
    public static void setIsOffline(boolean inIsOffline) {
        isOffline = inIsOffline;
    }

    /**
     * Loads the stored preferences and the server URL patterns.
     * @param inPreferences the preferences to read from and write to
     */
    public static void initialize(SharedPreferences inPreferences) {
        // The preferences must be set first, because the getString and getBoolean calls below read
        // through them.
        setSharedPreferences(inPreferences);
        // Reset to an empty string on each initialization; nothing in this class assigns it any
        // other value.
        appVersionQueryparameter = "";

        overrideServerUrl = getString(key_server_url, "");
        hostPrefix = getString(key_host_prefix, "");

        // Both URL patterns come from string resources and are fixed after initialize;
        // getServerUrlPattern chooses between them.
        serverUrlPattern = getContext().getString(R.string.url_pattern_server);
        serverUrlPatternCanonical = getContext().getString(R.string.url_pattern_server_canonical);
        // Restores the debug flag from storage. Unlike setDebugModeEnabled, this does not pass the
        // flag on to PelvetoJni.
        DebugMode = getBoolean(AppSettings.key_debug_mode_enabled, false);
    }
    public static void registerChangedListener(SharedPreferences.OnSharedPreferenceChangeListener inListener) {
        listenerHolder.add(inListener);
        PelvetoApplication.DebugLog(TAG, "registerChangedListener ");
        // If preferences are not set yet, the listener is only added to the list and logged as an
        // error; it is not registered with the preferences later.
        if (getSharedPreferences() != null) {
            getSharedPreferences().registerOnSharedPreferenceChangeListener(inListener);
        } else {
            Log.e(TAG, "Error in registerChangedListener!!!!!!");
        }
    }

    public static void setUseSDCardStorage(Boolean use) {
        PelvetoApplication.DebugLog(TAG, "setUseSDCardStorage " + use);
        setBoolean(key_use_external_storage, use);
    }

    public static boolean getUseSDCardStorage() {
        // Defaults to internal storage (false) when the preference has never been written.
        return getBoolean(key_use_external_storage, false);
    }

    public static void setUseClipboard(boolean inUse) {
        setBoolean(key_use_clipboard, inUse);
    }

    public static boolean getUseClipboard() {
        // Clipboard use is on by default when nothing has been stored.
        return getBoolean(key_use_clipboard, true);
    }

    public static void setOfflinePort(int port) {
        offlinePort = port;
    }

    public static int getOfflinePort() {
        return offlinePort;
    }

    public static String getOfflineHost() {
        return "127.0.0.1:" + offlinePort;
    }

    public static String getOverrideServerUrl() {
        return overrideServerUrl;
    }

    public static void setOverrideServerUrl(String url) {
        // Writes to storage and then updates the cached field, so later getOverrideServerUrl calls
        // see the new value without reading preferences.
        setString(key_server_url, url);
        overrideServerUrl = url;
    }

    public static String getHostPrefix() {
        return hostPrefix;
    }
    public static void setHostPrefix(String value) {
        setString(key_host_prefix, value);
        hostPrefix = value;
    }
    @Deprecated
    public static String getAppVersionQueryparameter() {
        return appVersionQueryparameter;
    }
    /**
     * Builds the URL-encoded app identification cookie value once and caches it.
     */
    public static String getAppVersionCookieValue() {
        // The value is built once per process and never rebuilt, even if the app version values
        // change later.
        if (appVersionCookieValue == null) {
            appVersionCookieValue = getContext().getString(R.string.cookie_app_identification,
                    PelvetoApplication.getAppVersion(), PelvetoApplication.getAppRevision(), Build.VERSION.SDK_INT);
            try {
                // "UTF8" is accepted as a charset name. If encoding throws, the stack trace is
                // printed and the unencoded string is kept and still wrapped below.
                appVersionCookieValue = URLEncoder.encode(appVersionCookieValue, "UTF8");
            } catch (UnsupportedEncodingException e) {
                PelvetoApplication.printStackTrace(e);
            }
            // The encoded identification is placed into the envelope format string, so the cached
            // result is the full cookie value.
            appVersionCookieValue = getContext().getString(R.string.cookie_app_envelope, appVersionCookieValue);
        }
        return appVersionCookieValue;
    }

    public static String getServerUrlPattern(Boolean canonical) {
        // A null argument would throw a NullPointerException when the Boolean is unboxed here.
        return canonical ? serverUrlPatternCanonical : serverUrlPattern;
    }
    public static String getDefaultLanguagePair() {
        PelvetoConfiguration.LanguagePair thePair = PelvetoConfiguration.findBestLanguagePairForLocale(Locale.getDefault());
        // Falls back to "deen" when no configured pair matches the default locale.
        return thePair == null ? "deen" : thePair.getCode();
    }
    public static String getTestUrl() {
        return getString(key_test_url, "");
    }
    public static void setTestUrl(String inURL) {
        setString(key_test_url, inURL);
    }
    public static String getCurrentDictionary() {
        String theResult = getString(key_current_dictionary, "");
        // A valid stored code is exactly four characters long, like "deen". Anything else,
        // including the empty default for a missing preference, is replaced by the locale default
        // pair, which is also stored for later calls.
        if (theResult.length() != 4) {
            theResult = getDefaultLanguagePair();
            setCurrentDictionary(theResult);
        }
        return theResult;
    }
    public static void setCurrentDictionary(String inLanguagePair) {
        // The input is normalized before it is stored, so the stored code can differ from the
        // argument; the two log branches only record whether that happened.
        String theLanguagePair = PelvetoConfiguration.unorderedDictionaryToOrderedValidDictionary(inLanguagePair);
        if (theLanguagePair.equals(inLanguagePair)) {
            PelvetoApplication.DebugLog(TAG, "Set current dictionary " + inLanguagePair);
        } else {
            PelvetoApplication.DebugLog(TAG, "Set current CORRECTED dictionary to " + theLanguagePair + " (before: " + inLanguagePair + ")");
        }
        setString(key_current_dictionary, theLanguagePair);
        // Runs after the store so that updateUsedLanguagePairs reads the new current dictionary
        // and adds it to the used set.
        updateUsedLanguagePairs();
    }
    public static void setDisableIVWMeasurement(boolean inDisable) {
        setBoolean(key_disable_ivw_measurement, inDisable);
        // Turning measurement off stops it and raises the one-shot reload flag. Turning it on only
        // restarts it and does not request a reload.
        if (inDisable) {
            PelvetoApplication.stopIVW();
            setShouldReload(true);
        } else {
            PelvetoApplication.startIVW();
        }
    }
    public static boolean getDisableIVWMeasurement() {
        return getBoolean(key_disable_ivw_measurement, false);
    }
    public static void updateUsedLanguagePairs() {
        // Adds the current dictionary to the set of used language pairs.
        String theLanguagePair = getCurrentDictionary();
        Set<String> theUsedLanguagePairs = getUsedLanguagePairs();
        if (!theUsedLanguagePairs.contains(theLanguagePair)) {
            // The set returned from SharedPreferences must not be modified, so a new HashSet copy
            // is built and stored instead. For example, the used set {deen} with the current pair
            // "defr" is stored as {deen, defr}.
            Set<String> theNewLanguagePairs = new HashSet<String>(theUsedLanguagePairs);
            theNewLanguagePairs.add(theLanguagePair);
            setUsedLanguagePairs(theNewLanguagePairs);
        }
    }
    public static long getLastStaticResourcesRevision() {
        // 0 means no revision has been recorded yet.
        return getLong(key_last_staticresources_revision, 0);
    }
    public static void setLastStaticResourcesRevision(long lastStaticResourcesRevision) {
        setLong(key_last_staticresources_revision, lastStaticResourcesRevision);
    }
    public static void saveHistoryJson(String json) {
        setString(key_history_json, json);
    }
    public static void saveHistoryLength(int length) {
        // The int length is widened and stored as a long.
        setLong(key_history_length, length);
    }
    public static String loadHistoryJson() {
        // Returns null, not an empty string, when no history has been saved.
        return getString(key_history_json, null);
    }
    public static boolean getDebugModeEnabled() {
        return getBoolean(AppSettings.key_debug_mode_enabled, false);
    }
    public static void setDebugModeEnabled(boolean value) {
        // Updates all three places that hold the flag: storage, the static DebugMode field and the
        // native layer.
        setBoolean(AppSettings.key_debug_mode_enabled, value);
        DebugMode = value;
        PelvetoJni.setDebugMode(value);
    }
    public static boolean getIsPreferredStorageUnknown() {
        // Defaults to true, so the preferred storage counts as unknown until it is explicitly set
        // to false.
        return getBoolean(AppSettings.key_preferred_storage_unknown, true);
    }
    public static void setIsPreferredStorageUnknown(boolean value) {
        setBoolean(AppSettings.key_preferred_storage_unknown, value);
    }
    public static boolean getLastStartSuccessful() {
        return getBoolean(AppSettings.key_last_start_successful, false);
    }
    public static void setLastStartSuccessful(Boolean value) {
        setBoolean(AppSettings.key_last_start_successful, value);
    }
    public static boolean getFirstStartEver() {
        // Reports true until clearFirstStartEver has stored false once.
        return getBoolean(AppSettings.key_first_start_ever, true);
    }
    public static void clearFirstStartEver() {
        setBoolean(AppSettings.key_first_start_ever, false);
    }

    public static void setConnectionMode(AppSettings.ConnectionMode value) {
        // The change is tracked before it is cached and stored. The enum name is persisted so that
        // valueOf in getConnectionMode can read it back.
        PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.MODE_CHANGE, value.name());
        connectionMode = value;
        setString(key_connection_mode, value.name());
    }
    /**
     * Caches a value for getConnectionMode
     */
    private static ConnectionMode connectionMode = null;
    public static AppSettings.ConnectionMode getConnectionMode() {
        if (connectionMode == null) {
            // Auto is the default when no mode has been stored. valueOf throws
            // IllegalArgumentException if the stored string matches no constant name.
            String theName = getString(key_connection_mode,
                    AppSettings.ConnectionMode.Auto.name());
            connectionMode = AppSettings.ConnectionMode.valueOf(theName);
        }
        return connectionMode;
    }

    /**
     * Caches a value for getShowOfflineDictTeaser
     */
    private static Boolean showOfflineDictTeaser = null;
    public static void setShowOfflineDictTeaser(boolean inShow) {
        // The cache is written before storage; after the first call, getShowOfflineDictTeaser
        // returns this field and does not read preferences again.
        showOfflineDictTeaser = inShow;
        setBoolean(key_show_offline_teaser, inShow);
    }
    public static boolean getShowOfflineDictTeaser() {
        if (showOfflineDictTeaser == null) {
            // First access
            showOfflineDictTeaser = getBoolean(key_show_offline_teaser, true);
        }
        return showOfflineDictTeaser;
    }

    public static String getClipboardLastWord() {
        return getString(AppSettings.key_preferences_clipboardword, "");
    }
    public static void setClipboardLastWord(String inWord ) {
        setString(AppSettings.key_preferences_clipboardword, inWord);
    }
    public static long getClipboardLastWordTime() {
        // 0 when no clipboard word time has been stored.
        return getLong(AppSettings.key_preferences_clipboardtime, 0);
    }
    public static void setClipboardLastWordTime(long inTime ) {
        setLong(AppSettings.key_preferences_clipboardtime, inTime );
    }

    public static long getSuccessfulClipboardSearches() {
        return getLong(SUCCESSFUL_CLIPBOARD_SEARCHES, 0);
    }
    public static void setSuccessfulClipboardSearches(long inCount) {
        setLong(SUCCESSFUL_CLIPBOARD_SEARCHES, inCount);
    }
    public static void increaseSuccessfulClipboardSearches() {
        // Read-then-write of the stored count, which is 0 when missing: a stored count of 4
        // becomes 5.
        setSuccessfulClipboardSearches(getSuccessfulClipboardSearches()+1);
    }

    public static long getAppStartCount() {
        return getLong(APP_START_COUNT, 0);
    }
    public static void setAppStartCount(long inCount) {
        setLong(APP_START_COUNT, inCount);
    }
    public static void increaseAppStartCount() {
        // Same read-then-write pattern as the clipboard counter; with no stored value, the first
        // call stores 1.
        setAppStartCount(getAppStartCount()+1);
    }

    /**
     * Caches a list of download tasks for performance
     */
    private static Set<DictionaryDownloadManager.DownloadTask> downloadTasks = null;
    /**
     * Parses the stored JSON array only on the first call and returns the same mutable set
     * afterwards, so edits made by the methods below change the cache directly. The LinkedHashSet
     * keeps the stored order of the tasks.
     */
    private static Set<DictionaryDownloadManager.DownloadTask> listDownloadTasks() {
        if (downloadTasks == null) {
            Set<DictionaryDownloadManager.DownloadTask> theTasks = new LinkedHashSet<DictionaryDownloadManager.DownloadTask>();
            String theJSON = getString(DOWNLOAD_TASKS_KEY, null);
            if (theJSON != null) {
                try {
                    JSONArray theArray = new JSONArray(theJSON);
                    for (int i = 0; i < theArray.length(); i++) {
                        // optJSONObject returns null for an element that is not an object; that
                        // null is passed to fromJSON, and any entry for which fromJSON returns
                        // null is skipped.
                        JSONObject theDownload = theArray.optJSONObject(i);
                        DictionaryDownloadManager.DownloadTask theTask = DictionaryDownloadManager.DownloadTask.fromJSON(theDownload);
                        if (theTask != null) {
                            theTasks.add(theTask);
                        }
                    }
                } catch (JSONException anException) {
                    // On a parse error, the tasks read before the error are kept and cached, and
                    // the stored string stays unchanged until the next save.
                    PelvetoApplication.printStackTrace(anException);
                }
            }
            downloadTasks = theTasks;
        }
        return downloadTasks;
    }

    public static List<DictionaryDownloadManager.DownloadTask> getDownloadTasks() {
        // Returns an unmodifiable snapshot copy, so callers cannot change the cached set and later
        // edits to it do not show up in the returned list.
        return Collections.unmodifiableList(
                new ArrayList<DictionaryDownloadManager.DownloadTask>(listDownloadTasks()));
    }
    public static void addDownloadTask(DictionaryDownloadManager.DownloadTask inTask) {
        if (inTask != null) {
            // At most one task is kept per dictionary code, matched without regard to case. A
            // duplicate only copies its mobile-network flag onto the existing task.
            DictionaryDownloadManager.DownloadTask theTask = findDownloadTask(inTask.getDictionary());
            if (theTask == null) {
                listDownloadTasks().add(inTask);
            } else {
                theTask.setUseMobileNetwork(inTask.useMobileNetwork());
            }
            // Saves before notifying the download manager, so the manager runs after the new list
            // is persisted.
            saveDownloadTasks();
            DictionaryDownloadManager.getInstance().updateDownloadTasks();
        }
    }

    /**
     * Removes a download task
     * @param inTask the task with a dictionary code
     */
    public static void removeDownloadTask(DictionaryDownloadManager.DownloadTask inTask) {
        if (inTask != null) {
            removeDownloadTask(inTask.getDictionary());
        }
    }

    /**
     * Finds the download task for a code
     * @param inLanguagePair the dictionary code
     * @return the task or null
     */
    @Nullable
    public static DictionaryDownloadManager.DownloadTask findDownloadTask(String inLanguagePair) {
        DictionaryDownloadManager.DownloadTask theResult = null;
        // Linear scan that compares codes without regard to case; for example, "DEEN" finds a task
        // stored as "deen".
        for (DictionaryDownloadManager.DownloadTask theTask : listDownloadTasks()) {
            if (theTask.getDictionary().equalsIgnoreCase(inLanguagePair)) {
                theResult = theTask;
                break;
            }
        }
        return theResult;
    }

    /**
     * Removes a download task for a dictionary code
     * @param inCode the code to remove the task for
     */
    public static void removeDownloadTask(String inCode) {
        // Removes only the first match and saves only when something was removed. An unknown code
        // leaves both the set and storage untouched.
        Iterator<DictionaryDownloadManager.DownloadTask> i = listDownloadTasks().iterator();
        while (i.hasNext()) {
            DictionaryDownloadManager.DownloadTask theTask = i.next();
            if (theTask.getDictionary().equalsIgnoreCase(inCode)) {
                i.remove();
                saveDownloadTasks();
                break;
            }
        }
    }

    /**
     * Deletes all download tasks
     */
    public static void cancelAllDownloadTasks() {
        // Saving an empty set stores the string "[]".
        listDownloadTasks().clear();
        saveDownloadTasks();
    }

    /**
     * Saves the current download tasks
     */
    private static void saveDownloadTasks() {
        JSONArray theArray = new JSONArray();
        for (DictionaryDownloadManager.DownloadTask theTask : listDownloadTasks()) {
            JSONObject theObject = theTask.toJSON();
            // Tasks whose toJSON returns null are left out of the stored array, but they stay in
            // the in-memory set until the process restarts.
            if (theObject != null) {
                theArray.put(theObject);
            }
        }
        setString(DOWNLOAD_TASKS_KEY, theArray.toString());
    }

    /**
     * Caches the javascript storage to avoid performance penalties
     */
    private static String jsStorage = null;
    public static String getJSStorage() {
        if (jsStorage == null) {
            // Caches the stored value on the first read, with an empty string when nothing is
            // stored; only setJSStorage updates the cache afterwards.
            jsStorage = getString(key_persistent_javascript_storage, "");
        }
        return jsStorage;
    }
    public static void setJSStorage(String value) {
        setString(key_persistent_javascript_storage, value);
        jsStorage = value;
    }

    /**
     * Lazily filled cache of the testing storage preference, handled the same way as jsStorage.
     */
    private static String mTestingJsStorage;
    public static String getTestingStorage() {
        if (mTestingJsStorage == null) {
            mTestingJsStorage = getString(key_persistent_testing_storage, "");
        }
        return mTestingJsStorage;
    }
    public static void setTestingStorage(String value) {
        setString(key_persistent_testing_storage, value);
        mTestingJsStorage = value;
    }

    /**
     * Caches the install_referrer value to avoid performance penalties
     */
    private static String install_referrer = null;
    public static String getInstall_referrer() {
        if (install_referrer == null) {
            // An empty string is cached when no referrer has been stored, so preferences are read
            // only once.
            install_referrer = getString(key_install_referrer, "");
        }
        return install_referrer;
    }
    public static void setInstall_referrer(String value) {
        setString(key_install_referrer, value);
        install_referrer = value;
    }

    public static void setCrashDataString(String inSerializedCrashData) {
        setString(key_application_crash_data, inSerializedCrashData);
    }
    public static String getCrashDataString() {
        // An empty string means no crash data has been stored.
        return getString(key_application_crash_data, "");
    }

    /**
     * Stores the user agent.
     */
    private static String userAgent = "";
    public static void setUserAgent(String inUseragent) {
        userAgent = inUseragent;
    }
    public static String getUserAgent() { return userAgent;    }

    /**
     * Specifies if a reload is needed; reading the flag resets it.
     */
    private static boolean shouldReload = false;
    public static boolean getShouldReload() {
        // Copies the flag and then clears it, so only the first call after setShouldReload(true)
        // returns true.
        boolean theResult = shouldReload;
        shouldReload = false;
        return theResult;
    }
    public static void setShouldReload(boolean inReload) {
        shouldReload = inReload;
    }

    public static Set<String> getUsedLanguagePairs() {
        // The returned set comes from SharedPreferences and must not be modified;
        // updateUsedLanguagePairs copies it before adding to it.
        return getStringSet(USED_LANGUAGE_PAIRS, Collections.<String>emptySet());
    }
    public static void setUsedLanguagePairs(Set<String> inUsedLanguagePairs) {
        setStringSet(USED_LANGUAGE_PAIRS, inUsedLanguagePairs);
    }
    public static boolean getAllowsDisplayTranslations() {
        // Display translations are allowed by default when nothing has been stored.
        return getBoolean(ALLOWS_DISPLAY_TRANSLATIONS, true);
    }
    public static void setAllowsDisplayTranslations(boolean inDisplay) {
        setBoolean(ALLOWS_DISPLAY_TRANSLATIONS, inDisplay);
    }

    /**
     * The translation service language.
     *
     * @return null if no translation language is stored, otherwise the stored translation language
     */
    public static String getTranslationServiceLanguage() {
        String theLanguage = getString(TRANSLATION_SERVICE_LANGUAGE, NO_TRANSLATION_LANGUAGE);
        // A missing preference and a stored "none" both produce null.
        if (NO_TRANSLATION_LANGUAGE.equals(theLanguage)) {
            theLanguage = null;
        }
        return theLanguage;
    }

    @NonNull
    public static String getDefaultTranslationServiceLanguage() {
        String theSystemLanguage = Locale.getDefault().getLanguage();
        // Returns the opposite of the system language for English: an "en" system gets "fr", and
        // every other language, such as "de", gets "en".
        return DEFAULT_TRANSLATION_LANGUAGE.equals(theSystemLanguage) ? "fr" : "en";
    }

    public static void setTranslationServiceLanguage(String inLanguage) {
        // Null is stored as the "none" sentinel, so a null set here reads back as null from
        // getTranslationServiceLanguage.
        setString(TRANSLATION_SERVICE_LANGUAGE, inLanguage == null ? NO_TRANSLATION_LANGUAGE : inLanguage);
    }

    /**
     * Key of a single long whose bits record which help pages have been displayed.
     */
    public static final String HELP_PAGES = "helpPages";

    /**
     * Determines whether the help page was displayed on the given activity.
     *
     * @param inPage a marker of the container activity, used as a bit index
     * @return true if the page was displayed once
     */
    public static boolean hasDisplayedHelpPage(int inPage) {
        // All help pages share the bits of one long. Java uses only the low six bits of a long
        // shift distance, so inPage must be 0 to 63. For example, 64 would map onto bit 0 again.
        long theMask = 1L << inPage;
        return (getLong(HELP_PAGES, 0) & theMask) != 0;
    }

    /**
     * Marks the help page of the given activity as displayed.
     *
     * @param inPage a marker of the container activity, used as a bit index
     */
    public static void setHasHelpPageDisplayed(int inPage) {
        long theMask = 1L << inPage;
        // ORs the page's bit into the stored mask: a stored 5 (binary 101) with page 1 uses mask 2
        // and becomes 7 (binary 111). Setting a bit that is already set leaves the value
        // unchanged.
        setLong(HELP_PAGES, getLong(HELP_PAGES, 0) | theMask);
    }

    //<editor-fold desc="Basic preference setters and getters">
    public static long getLong(String inKey, long inDefaultValue) {
        // Like the other getters below, this throws a NullPointerException if called before
        // initialize has set the preferences.
        return getSharedPreferences().getLong(inKey, inDefaultValue);
    }
    public static void setLong(String inKey, long inValue) {
        SharedPreferences.Editor theEditor = getSharedPreferences().edit();
        theEditor.putLong(inKey, inValue);
        // commit writes synchronously and returns whether it succeeded; this setter ignores that
        // result.
        theEditor.commit();
    }
    public static boolean getBoolean(String inKey, boolean inDefaultValue) {
        return getSharedPreferences().getBoolean(inKey, inDefaultValue);
    }
    public static void setBoolean(String inKey, boolean inValue) {
        SharedPreferences.Editor theEditor = getSharedPreferences().edit();
        theEditor.putBoolean(inKey, inValue);
        // Only this setter keeps the commit result, and only to write it to the debug log.
        boolean theSuccess = theEditor.commit();
        Log.d("setBoolean", inKey + ": " + inValue + " (" + theSuccess + ")");
    }
    public static String getString(String inKey, String inDefaultValue) {
        return getSharedPreferences().getString(inKey, inDefaultValue);

    }
    public static void setString(String inKey, String inValue) {
        SharedPreferences.Editor theEditor = getSharedPreferences().edit();
        theEditor.putString(inKey, inValue);
        theEditor.commit();
    }
    public static Set<String> getStringSet(String inKey, Set<String> inDefaultValue) {
        return getSharedPreferences().getStringSet(inKey, inDefaultValue);
    }
    public static void setStringSet(String inKey, Set<String> inValues) {
        SharedPreferences.Editor theEditor = getSharedPreferences().edit();
        theEditor.putStringSet(inKey, inValues);
        // Stores the given set object itself; callers must not modify it afterwards, or the change
        // may not be persisted.
        theEditor.commit();
    }
    //</editor-fold>

    public static TranslationMode newTranslationMode() {
        // Collects the current settings into one TranslationMode object, with the search paths
        // taken from the offline dictionary manager.
        OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
        String[] theSearchPaths = TranslationService.getDefaultSearchPaths(theManager);
        // getCurrentDictionary may write a default pair to storage here if the stored code is
        // invalid.
        return new TranslationMode(getAllowsDisplayTranslations(), getTranslationServiceLanguage(),
                getCurrentDictionary(), getUsedLanguagePairs(), theSearchPaths);
    }

    /**
     * Stored as a constant name string; Auto is used when no mode has been saved.
     */
    public enum ConnectionMode {
        Online,
        Offline,
        Auto,
    }
}
