package com.pelveto.pelveto;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.tools.FileSystem;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;
import org.json.JSONObject;

// This singleton class is a wrapper for ACRA (Automatic Crash Report API).
// It understands and collects 3 types of crashes:
//   1. Uncaught Java exceptions.
//   2. JNI exceptions.
//   3. JNI signals (written to a crash log file and reported on the next start).
//
// Additionally, this class keeps track of how often a crash occurred to help deciding which actions to take next.
public class ErrorReporting {
    public static final String TAG = "ErrorReporting";
    public static final String DATA_JNI_EXCEPTION_INFO = "jniExceptionInfo";
    public static final String DATA_JNI_EXCEPTION_DATA = "jniExceptionData";
    public static final String DATA_APP_LOG = "appLog";

    private static final String VERSION = "version";
    private static final String COUNT = "count";
    private static final String ERROR = "error";
    private static final String DATE = "date";

    private static final ErrorReporting INSTANCE = new ErrorReporting();

    // Loaded lazily by getStats().
    private JSONObject mStats;
    private String mReportUrlBase;
    // The default handler before the first ACRA.init() (the application's, which passes on to the platform's):
    // each uncaught exception goes on to it after its report, so the app ends.
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * This Handler binds to the Looper of the thread that constructs INSTANCE.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Restoring ACRA config.");
            ErrorReporting.getInstance().updateReportingUrl("AppCrash");
            ACRA.getErrorReporter().removeCustomData(DATA_JNI_EXCEPTION_INFO);
            ACRA.getErrorReporter().removeCustomData(DATA_JNI_EXCEPTION_DATA);
            ACRA.getErrorReporter().removeCustomData(DATA_APP_LOG);
        }
    };

    public static ErrorReporting getInstance() {
        return INSTANCE;
    }

    private ErrorReporting() {
    }

    private void registerError(String inInfo) {
        JSONObject theStats = getStats();
        try {
            theStats.put(DATE, new Date().getTime());
            // One counter is shared by all error kinds and persisted, so it spans app runs.
            theStats.put(COUNT, theStats.optInt(COUNT, 0) + 1);
            theStats.put(ERROR, inInfo);
        } catch (JSONException anException) {
            Log.d(TAG, String.format("registerError(%s)", inInfo), anException);
        }
        storeStats();
    }

    private JSONObject getStats() {
        if (mStats == null) {
            try {
                // If the stored string cannot be parsed, stats start from an empty object.
                mStats = new JSONObject(AppSettings.getCrashDataString());
            } catch (JSONException anException) {
                Log.d(TAG, "getStats()", anException);
                mStats = new JSONObject();
            }

            // Reset stats if we are running a new version of the app.
            if (!mStats.optString(VERSION).equals(PelvetoApplication.getAppRevision())) {
                mStats = new JSONObject();
                try {
                    mStats.put(VERSION, PelvetoApplication.getAppRevision());
                } catch (JSONException anException) {
                    Log.d(TAG, "getStats()", anException);
                }
                storeStats();
            }
        }

        return mStats;
    }

    private void storeStats() {
        AppSettings.setCrashDataString(mStats.toString());
    }

    public String getSerializedStats() {
        return getStats().toString();
    }

    private void updateReportingUrl(String inShortInfo) {
        JSONObject theStats = getStats();
        // For example, count 3 and "JniSignal" append "&count=3&error=JniSignal" to the base built
        // in init().
        String theUrl = mReportUrlBase + "&count=" + theStats.optInt(COUNT, 0) + "&error=" + Uri.encode(inShortInfo);
        ACRA.getConfig().setFormUri(theUrl);
    }

    private void restoreDefaultReportingUrl() {
        // The error URL and custom data stay set until the runnable runs 4000 ms later. Any report
        // made in that window carries them too.
        handler.postDelayed(runnable, 4000);
    }

    public void init(PelvetoApplication inApplication) {
        ACRAConfiguration theConfiguration = new ACRAConfiguration(inApplication.getClass().getAnnotation(ReportsCrashes.class));
        mReportUrlBase = theConfiguration.formUri();
        mReportUrlBase += "&r=" + PelvetoApplication.getAppRevision();
        mReportUrlBase += "&device=" + Uri.encode(Build.MODEL);
        // A later init() would find a handler of this class installed, which leads back here.
        if (mDefaultHandler == null) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        ACRA.init(inApplication);
        updateReportingUrl("AppCrash");

        // Our custom handler is installed after ACRA, so it replaces the handler set by ACRA.init().
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread inThread, Throwable inException) {
                onUncaughtException(inThread, inException);
            }
        });
    }

    // Installs the native signal handlers and reports a crash logged by them during the previous run.
    public void initJNIErrorHandling() {
        PelvetoApplication.DebugLog(ErrorReporting.TAG, "Init");
        // Native crashes are written to this file.
        final File theFileContainingLastCrash = (new FileSystem(PelvetoApplication.getAppContext()))
                .getInternalPath("last_crash.log", false);
        PelvetoApplication.DebugLog(ErrorReporting.TAG, "Finished static initialization of PelvetoJni interface.");
        // Handlers are installed first, then the previous run's log is read. Fetching also clears
        // it, so each native crash is reported once.
        PelvetoJni.installSignalHandlers(theFileContainingLastCrash.getAbsolutePath());
        String theLastError = PelvetoJni.fetchAndClearCrashLog(theFileContainingLastCrash.getAbsolutePath());
        // A null or empty result means the previous run ended without a logged signal.
        if (theLastError != null && !theLastError.isEmpty()) {
            PelvetoApplication.DebugLog(ErrorReporting.TAG, "Report last error: " + theLastError);
            registerError("JniSignal");
            disableOfflineModeIfNecessary();
            updateReportingUrl("JniSignal");
            ACRA.getErrorReporter().putCustomData(DATA_JNI_EXCEPTION_DATA, theLastError);
            sendAppLog(null);
            restoreDefaultReportingUrl();
        }
    }

    private void sendAppLog(Throwable inThrowable) {
        // send previous app log (if any)
        Map theLog = AppLog.getInstance().getPrevAppLog();
        // If the previous run left no app log, the report is sent without it.
        try {
            ErrorReporter theReporter = ACRA.getErrorReporter();
            if (theLog != null && !theLog.isEmpty()) {
                String theData = new JSONObject(theLog).toString();
                Log.e(TAG, "sendAppLog():\n" + theLog, inThrowable);
                theReporter.putCustomData(DATA_APP_LOG, theData);
            }
            // inThrowable is null for JNI reports and custom reports.
            theReporter.handleException(inThrowable, false);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * This installs the same forwarding handler as init(), again replacing whatever handler is
     * current.
     */
    public void initUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread inThread, Throwable inException) {
                getInstance().onUncaughtException(inThread, inException);
            }
        });
    }

    private void onUncaughtException(Thread inThread, Throwable inThrowable) {
        PelvetoApplication.printStackTrace(inThrowable);
        PelvetoApplication.DebugLog(ErrorReporting.TAG, "Shutting down app by throwing error");
        registerError("UncaughtJavaException");
        updateReportingUrl("UncaughtJavaException");
        sendAppLog(inThrowable);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(inThread, inThrowable);
        }
    }

    // Called from the JNI layer when a native exception was caught.
    public void onJNIException(String inInfo, String inData) {
        PelvetoApplication.DebugLog(ErrorReporting.TAG, "onJNIException");
        registerError(inInfo);
        disableOfflineModeIfNecessary();
        if (shouldSendJNIException()) {
            updateReportingUrl(inInfo);
            ACRA.getErrorReporter().putCustomData(DATA_JNI_EXCEPTION_INFO, inInfo);
            ACRA.getErrorReporter().putCustomData(DATA_JNI_EXCEPTION_DATA, inData);
            sendAppLog(null);
            restoreDefaultReportingUrl();
        }
    }

    private boolean shouldSendJNIException() {
        int theCounter = getStats().optInt(COUNT, 0);
        // The count already includes the current error, because registerError() runs first. Counts
        // 1–19 are always sent, 20–199 only every tenth (20, 30, …), 200–999 only every hundredth,
        // and none from 1000 on.
        return theCounter < 20 || ((theCounter < 200) && (theCounter % 10 == 0)) || ((theCounter < 1000) && (theCounter % 100 == 0));
    }

    // Signals are reported on the next start via initJNIErrorHandling().
    public void onJNISignal() {
    }

    /**
     * The custom data under "reason", inKey and the app log are removed after 4000 ms. Until then,
     * later reports include them.
     */
    public void sendCustomReport(String inMessage, String inKey, String inData) {
        final ErrorReporter theReporter = ACRA.getErrorReporter();
        theReporter.putCustomData("reason", inMessage);
        theReporter.putCustomData(inKey, inData);
        sendAppLog(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Restoring ACRA config.");
                ErrorReporting.getInstance().updateReportingUrl("AppCrash");
                theReporter.removeCustomData("reason");
                theReporter.removeCustomData(inKey);
                theReporter.removeCustomData(DATA_APP_LOG);
            }
        }, 4000);
    }

    /**
     * The stack trace is flattened to text and sent as the data under inKey.
     */
    public void sendCustomReport(String inMessage, String inKey, Throwable inException) {
        StringWriter theWriter = new StringWriter();
        PrintWriter thePrintWriter = new PrintWriter(theWriter);
        inException.printStackTrace(thePrintWriter);
        thePrintWriter.close();
        sendCustomReport(inMessage, inKey, theWriter.toString());
    }

    private void disableOfflineModeIfNecessary() {
        int theCounter = getStats().optInt(COUNT, 0);
        // The count is at least 1 here, because registerError() runs first. So every third crash
        // of the current revision (3, 6, 9, …) forces online mode.
        if (theCounter % 3 == 0) {
            PelvetoApplication.DebugLog(ErrorReporting.TAG, "Switch to online mode after repeated crashes. ");
            AppSettings.setConnectionMode(AppSettings.ConnectionMode.Online);
        }
    }
}
