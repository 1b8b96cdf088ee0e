package com.pelveto.pelveto.offlineDictionaries;

import android.support.annotation.Nullable;
import android.util.Log;

import com.pelveto.pelveto.AppLog;
import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.search.SearchManager;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;

import dalvik.system.BaseDexClassLoader;

/**
 * This is the "interface" to the native code for android.
 */
public class PelvetoJni {
    public static final String TAG = "PELVETOJNI";
    /**
     * Loaded one by one in this order. Loading stops at the first name that fails, so the names
     * after it are never tried.
     */
    public static final String[] LIBRARIES = {
            "gnustl_shared",
            "pcreL",
            "iconv",
            "icu",
            "xml2",
            "pelvetoJNI"
    };
    /**
     * Becomes true only after every entry in LIBRARIES has loaded. It stays false after any
     * failure.
     */
    private static Boolean libsLoaded = false;

    private PelvetoJni() {
    }

    /**
     * This will be called when loading the class. You cannot be sure that an instance is already created when calling the constructor!
     */
    static {
        PelvetoApplication.DebugLog(TAG, "Initializing PelvetoJni interface."); // should be the first output in LogCat

        // The native calls that follow need the libraries, so loadLibs must run first. The others
        // catch a failure themselves; initLogging runs only when every library loaded.
        loadLibs();
        if (libsLoaded) {
            initLogging();
        }
        setDebugMode(AppSettings.getDebugModeEnabled());
        ErrorReporting.getInstance().initJNIErrorHandling();

        PelvetoApplication.DebugLog(TAG, "Finished static initialization of PelvetoJni interface.");
    }

    /**
     * The class's static block has already run by the time this returns. Holder creates the
     * instance on the first call.
     */
    public static PelvetoJni getInstance() {
        return Holder.INSTANCE;
    }

    public static native String getServerRevision();

    /**
     * Load all required libraries for the native code.
     */
    private static void loadLibs() {
        // This may be null. In that case library paths are not logged, but loading is still
        // attempted.
        BaseDexClassLoader theLoader = getBaseDexClassLoader();
        String theLogText = "";
        for (final String theName : LIBRARIES) {
            try {
                if (null != theLoader) {
                    String thePath = theLoader.findLibrary(theName);
                    if (null != thePath) {
                        theLogText += thePath + "\n";
                    }
                }
                // System.loadLibrary takes the bare name, without the "lib" prefix or ".so"
                // suffix.
                System.loadLibrary(theName);
            } catch (final Throwable theException) {
                Log.e(TAG, "Could not load lib " + theName + "!");
                theLogText += "COULD NOT LOAD " + theName;
                // The partial log is stored, ending with the failed name, before returning with
                // libsLoaded still false.
                AppLog.getInstance().setLogValue("JNILibs", theLogText);
                return;
            }
        }
        AppLog.getInstance().setLogValue("JNILibs", theLogText);
        libsLoaded = true;
    }

    @Nullable
    private static BaseDexClassLoader getBaseDexClassLoader() {
        ClassLoader theLoader = PelvetoJni.class.getClassLoader();
        if (theLoader instanceof BaseDexClassLoader) {
            return (BaseDexClassLoader) theLoader;
        } else {
            return null;
        }
    }

    /**
     * Returns whether all expected libraries with native code could be successfully initialized.
     * @return true if the libraries were loaded.
     */
    public static Boolean getLibsLoaded() {
        // PelvetoJniServerThread.start checks this and starts no server when it is false.
        return libsLoaded;
    }

    public static native void initLogging();

    /**
     * Enables or disables the debug mode of the native code.
     */
    public static void setDebugMode(final boolean inDebugMode) {
        // Native failures, including a missing library, are only logged and never reach the
        // caller.
        try {
            natSetDebugMode(inDebugMode);
        } catch (final Throwable theException) {
            PelvetoApplication.DebugLog(TAG, "JniError " + theException.toString());
        }
    }

    private static native void natSetDebugMode(final boolean inDebugMode);

    private static native String natGetServerABI();

    /**
     * Returns a string containing information about the ABI the current C++ library was compiled for.
     */
    public static String getServerABI() {
        String theResult;
        try {
            theResult = natGetServerABI();
        } catch (Throwable theException) {
            PelvetoApplication.DebugLog(TAG, "JniError " + theException.toString());
            // "?" is returned when the native call fails.
            theResult = "?";
        }
        return theResult;
    }

    private static native void natInstallSignalHandlers(String inDataPath);

    /**
     * This will install a signal handler to catch and handle (e.g. log) uncaught native errors.
     */
    public static void installSignalHandlers(final String inDataPath) {
        try {
            natInstallSignalHandlers(inDataPath);
        } catch (final Throwable theException) {
            PelvetoApplication.DebugLog(TAG, "JniError " + theException.toString());
        }
    }

    private static native String natFetchAndClearCrashLog(String inDataPath);

    /**
     * This fetches the stored log from the last uncaught native exception.
     */
    public static String fetchAndClearCrashLog(final String inDataPath) {
        String theReturn;
        try {
            theReturn = natFetchAndClearCrashLog(inDataPath);
        } catch (Throwable theException) {
            PelvetoApplication.DebugLog(TAG, "JniError " + theException);
            // An empty string means either there was no crash log or the native call failed.
            theReturn = "";
        }
        return theReturn;
    }

// =================================================================================
// and here follows the interface which whill be called from the C++ code:
// =================================================================================

    public static void setLogValue(String inKey, String inValue) {
        // Native code finds these callbacks by name and signature, so their names, parameters and
        // static modifiers must stay as they are.
        AppLog.getInstance().setLogValue(inKey, inValue);
    }

    public static void onJNIException(String inCrashInfo, String inData) {
        // This will be called from JNI code if an exception is not caught on C++ level.
        ErrorReporting.getInstance().onJNIException(inCrashInfo, inData);
    }

    public static void onJNISignal(int inSignal) {
        String theMessage = String.format("onJNISignal(%d)", inSignal);
        Log.e(TAG, theMessage);
        ErrorReporting.getInstance().onJNISignal();
    }

    /**
     * While this is null, status changes still update the server state and send the status
     * message, but the UI is left alone.
     */
    public static SearchManager searchManager = null;

    public static void onServerStatusChanged(final String inLanguagePair, final int inStatusCode) {
        // The two-argument form reports zero memory, which is logged as "0.00 MB".
        int theMemory = 0;
        onServerStatusChanged(inLanguagePair, inStatusCode, theMemory);
    }

    public static void onServerStatusChanged(final String inLanguagePair, final int inStatusCode, final int inMemory) {
        // This runs before any UI handling, whether or not searchManager is set, so the worker
        // thread always sees the new state.
        PelvetoJniServerThread.updateServerState(inLanguagePair, inStatusCode);
        Log.i(TAG, String.format("onServerStatusChanged(%s, %d)", inLanguagePair, inStatusCode));
        if (null != searchManager) {
            switch (inStatusCode) {
                case STATUS_CODE_STOPPED_WITH_ERROR:
                case STATUS_CODE_STOPPED:
                    PelvetoApplication.DebugLog(TAG, "Jni Server Stopped with code: " + inStatusCode);
                    // The offline page is shown only if a query is open, the help view is not
                    // visible and there is no network.
                    if ((null != searchManager.getOpenQuery())
                            && searchManager.getWebViewManager().getVisibleView() != searchManager.getWebViewManager().getHelpWebView()
                            && !searchManager.isNetworkAvailable()) {
                        // The callback may arrive off the UI thread, so view changes are posted to
                        // it.
                        searchManager.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchManager.getWebViewManager().showOfflinePage();
                            }
                        });
                    }
                    break;
                case STATUS_CODE_INITIALIZING:
                    PelvetoApplication.DebugLog(TAG, "Jni Server initializing");
                    if (searchManager.getWebViewManager().getVisibleView() != searchManager.getWebViewManager().getHelpWebView()) {
                        searchManager.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The open query is read again when the runnable runs, not when it
                                // was posted. Init queries never get the waiting page.
                                if (null != searchManager.getOpenQuery() && !searchManager.getOpenQuery().isInitQuery()) {
                                    searchManager.getWebViewManager().showWaitingPage();
                                }
                            }
                        });
                    }
                    break;
                case STATUS_CODE_RUNNING:
                    PelvetoApplication.DebugLog(TAG, "Jni Server running");
                    // The query is captured now. Its dictionary is reset to the current one just
                    // before it is searched again.
                    final PelvetoQuery theQuery = searchManager.getOpenQuery();
                    if (theQuery != null) {
                        PelvetoApplication.DebugLog(TAG, "Jni Server running - REQUERY");
                        searchManager.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                theQuery.setDictionary(AppSettings.getCurrentDictionary());
                                searchManager.searchQuery(theQuery, false, false);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }

        // when server is started or stopped a message is sent out
        sendStatusMessage(inLanguagePair, inStatusCode, inMemory);
    }

    protected static void sendStatusMessage(String inLanguagePair, int inStatusCode, int inMemory) {
        // inMemory is divided by 1024. For example, 51200 prints as "50.00 MB". %.2f uses the
        // default locale, so the decimal separator may be a comma.
        String theMessage = String.format("Server status: %s (%s) | %.2f MB", inStatusCode, inLanguagePair, inMemory / 1024.0);
        AppLog.getInstance().setLogValue("JNIStatus", theMessage);
        if (AppSettings.getDebugModeEnabled()) {
            MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), theMessage);
        }
    }


// =================================================================================
// and here follows the interface which will be called into the C++ code:
// =================================================================================
// WARNING:
//
// DO NOT CHANGE THE SIGNATURES!!!
// THIS WOULD BREAK THE BINARY NATIVE LIBRARIES AND CANCEL THE JNI INTERFACE!!!
//
// =================================================================================

    /**
     * Initializes the fileset within the C++ code, by setting the fileset reference value,
     * and setting the dictionary folder path.
     */
    public native boolean initializeFileset(String inFilesetName, String inFolderPath);

    /**
     * Releases a file set from the C++ code.
     */
    public native void releaseFileset(String inLangPair, String inFilesetName);

    /**
     * Start the server.
     */
    public native void startServer(final String inCommand, final String inLangPair);

    /**
     * Stop the server.
     */
    public native void stopServer();

    /**
     * The JVM initializes Holder only on the first getInstance call and does so exactly once.
     */
    private static class Holder {
        // using the lazy loading to make this class thread-safe
        private static final PelvetoJni INSTANCE = new PelvetoJni();
    }


    // status codes:

    public static final int STATUS_CODE_RUNNING = 2;
    /**
     * These values are compared against the status codes that native code passes to
     * onServerStatusChanged, so they must match them.
     */
    public static final int STATUS_CODE_INITIALIZING = 1;
    public static final int STATUS_CODE_STOPPED = 0;
    public static final int STATUS_CODE_STOPPED_WITH_ERROR = -1;

}
