/*
 * Sets up process-wide state when the app starts: it chains a logging uncaught-exception handler,
 * records the version code and name, initializes settings and the app log from private shared
 * preferences, loads the app and dictionary configurations, and starts crash reporting. A runnable
 * posted ten seconds later marks the start as successful, so a process that dies sooner leaves
 * that flag false. The dictionary list is fetched from the network, written through a temporary
 * file, and reloaded. In the main process only, bundled static resources are unzipped in the
 * background while a static flag reports the unzip as running. Static helpers give access to the
 * shared instance, localized asset URLs, wildcard string formatting, debug logging and Analytics
 * tracking.
 */
package com.pelveto.pelveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.translationService.PermissionDescriptionActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import de.infonline.lib.IOLSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.json.JSONObject;

/**
 * ACRA posts crash reports as JSON and attaches the "settings" preferences, leaving out keys that
 * match history_json.
 */
@ReportsCrashes(
        formUri = "https://applog.crashreports.example/page/applog.php?os=android",
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.JSON,
        additionalSharedPreferences = "settings",
        excludeMatchingSharedPreferencesKeys = "history_json"
)
public class PelvetoApplication extends Application {

    ////
    //// public enumeration holding all Analytics categories
    ////
    public enum TrackCategory {
        /**
         * Each constant's name() becomes the Analytics event category in trackEvent.
         */
        DOWNLOAD, DELETE, SEARCH_ONLINE, SEARCH_OFFLINE, START, SHARE,
        SELECTDICT, MODE_CHANGE, DISPLAY_COPY_NOTIFICATION, SELECT_COPY_NOTIFICATION
    }

    /**
     * TAG for Android logging
     */
    private static final String TAG = "PelvetoApplication";

    /**
     * Set in onCreate from the package info, or from fixed fallbacks when the package can't be
     * found. Both are null until onCreate runs, and appRevision must parse as a long for
     * installStaticResources.
     */
    private static String appRevision;
    private static String appVersion;

    /**
     * This shared instance of the PelvetoApplication class has to be set by the class itself
     */
    private static PelvetoApplication pelvetoApplication;

    /**
     * Google Analytics tracker
     */
    private static Tracker mTracker;

    /**
     * Activities set this so showCopyNotificationAlert has a window to show its dialog in. It is
     * null when no activity has registered.
     */
    private Activity currentActivity;
    /**
     * Becomes true when installStaticResources queues the unzip and false only after the
     * extraction succeeds. If extraction fails, it stays true.
     */
    private static boolean blockedWhileUnzipping = false;

    /**
     * In this internal class the actions to be performed considering the stability of the application are described
     */
    private class StabilityRunnable implements Runnable {
        /**
         * Runs only if the process is still alive ten seconds after onCreate. If the app crashes
         * earlier, the last start stays marked unsuccessful and the first-start flag is not
         * cleared.
         */
        public void run() {
            AppSettings.setLastStartSuccessful(true);
            AppSettings.clearFirstStartEver();
        }
    }

    /**
     * Binds to the looper of the thread that constructs the Application, so the stability runnable
     * runs on that thread.
     */
    private Handler stabilityHandler = new Handler();
    private StabilityRunnable stabilityRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        // The platform's handler ends the app; this one logs first.
        final Thread.UncaughtExceptionHandler theDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured first so the chain continues after logging; if
        // there was none, the exception is only logged.
        Thread.setDefaultUncaughtExceptionHandler(new
                                                          Thread.UncaughtExceptionHandler() {
                                                              @Override
                                                              public void uncaughtException(Thread inThread, Throwable inException) {
                                                                  Log.e(TAG, inException.toString(), inException);
                                                                  if (theDefaultHandler != null) {
                                                                      theDefaultHandler.uncaughtException(inThread, inException);
                                                                  }
                                                              }
                                                          });

        // The static instance is set before the steps below, because checkSDCard,
        // installStaticResources and the Analytics helpers reach it through getAppContext.
        pelvetoApplication = this;
        try {
            PackageInfo thePackageInfo = pelvetoApplication.getPackageManager().getPackageInfo(pelvetoApplication.getPackageName(), 0);
            // versionCode becomes the revision string that installStaticResources compares with
            // the stored static-resources revision.
            appRevision = Integer.toString(thePackageInfo.versionCode);
            appVersion = thePackageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException exception) {
            appRevision = "21655";
            appVersion = "1.2.0";
        }

        // AppSettings has to be initialized before any step below that reads or writes settings,
        // such as the start count, the stability flags or the IVW flag.
        AppSettings.initialize(pelvetoApplication.getSharedPreferences("settings", Context.MODE_PRIVATE));
        AppLog.getInstance().initialize(pelvetoApplication.getSharedPreferences("com.pelveto.appLog", Context.MODE_PRIVATE));


        PelvetoConfiguration.loadConfiguration();

        ErrorReporting.getInstance().init(this);

        checkSDCard();

        loadDictionaryConfiguration();

        // The flag is stored as false now and set to true by the runnable after 10 * 1000 ms = 10
        // s. If the process dies within that time, the flag stays false.
        AppSettings.setLastStartSuccessful(false);
        stabilityRunnable = new StabilityRunnable();
        this.stabilityHandler.postDelayed(stabilityRunnable,10 * 1000);

        // This value is read before this start's increment further down, so it counts the earlier
        // starts.
        long theAppStartCount = AppSettings.getAppStartCount();

        // Returns as soon as the request is queued. The response is handled later, after the rest
        // of onCreate has run.
        this.loadAvailableDicts(theAppStartCount);

        // This setup runs on every start until the first-start flag is cleared, which the
        // stability runnable does.
        if (AppSettings.getFirstStartEver()) {
            OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
            theManager.initOnFirstStart();
        }

        this.initIOLSession();

        // onCreate runs in each process. Static resources and the start count are handled only
        // outside the ":pelvetoService" process.
        if (checkApplicationProcess()) {
            Log.i(TAG, "Application started");
            installStaticResources();
            AppSettings.increaseAppStartCount();
        } else {
            Log.i(TAG, "Service started");
        }

        Log.d(TAG, "AppStartCount is " + AppSettings.getAppStartCount());
    }

    /**
     * A failure is only logged, so startup continues; loadAvailableDicts can still supply a
     * configuration from the network.
     */
    private void loadDictionaryConfiguration() {
        try {
            DictionaryConfiguration.loadConfiguration(getBaseContext());
        } catch (Exception anException) {
            Log.e(TAG, "loadDictionaryConfiguration()", anException);
        }
    }

    /**
     * Starts the IOLSession measurement with debug mode on, then ends the session at once if the
     * user has disabled measurement in AppSettings, which the privacy screen's checkbox controls.
     */
    private void initIOLSession() {

        // initialize IVW
        IOLSession.initIOLSession(this,
                "YOUR_IVW_OFFER_ID",
                null, null, false);

        IOLSession.setDebugModeEnabled(true);
        if (AppSettings.getDisableIVWMeasurement()==true)
            PelvetoApplication.stopIVW();

    }

    /**
     * Records the SD card path in the app log, or "INVALID" if the lookup throws. A null path also
     * ends up as "INVALID", because getAbsolutePath on null throws a NullPointerException.
     */
    private void checkSDCard() {

        try {
            FileSystem theFileSystem = new FileSystem(getAppContext());
            File sdCardPath = theFileSystem.getSDCardPath(null, false);
            AppLog.getInstance().setLogValueAsync("sdCardPath", sdCardPath.getAbsolutePath());
        } catch (Throwable throwable) {
            AppLog.getInstance().setLogValueAsync("sdCardPath", "INVALID");

        }
    }

    /**
     * /proc/<pid>/cmdline holds the process name ended by a NUL byte. For example
     * "pkg:pelvetoService\0..." gives "pkg:pelvetoService" and so false. If the file can't be
     * read, this counts as the application process.
     */
    private boolean checkApplicationProcess() {
        try {
            // myPid names the process that is running this onCreate, since each process reads its
            // own cmdline file.
            String thePath = String.format("/proc/%d/cmdline", android.os.Process.myPid());
            FileInputStream theInputStream = new FileInputStream(thePath);
            String theCommandline = FileSystem.readFile(theInputStream);
            int theIndex = theCommandline.indexOf(0);
            String theProcessName = theIndex < 0 ? theCommandline : theCommandline.substring(0, theIndex);
            boolean isApplication = !theProcessName.contains(":pelvetoService");
            Log.i(TAG, String.format("Process name: %s (%s, %s)", theProcessName, isApplication, theCommandline));

            return isApplication;
        }
        catch (Exception anException) {
            Log.e(TAG, "Can't read application process");
            printStackTrace(anException);

            return true;
        }
    }


    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity inCurrentActivity) {
        this.currentActivity = inCurrentActivity;
    }

    public void clearCurrentActivity(Activity inActivity) {
        // The field is cleared only when the same activity asks. A late clear from an older
        // activity therefore keeps a newer one registered.
        if (this.currentActivity == inActivity) {
            this.currentActivity = null;
        }
    }

    public static boolean isBlockedWhileUnzipping() {
        return blockedWhileUnzipping;
    }

    protected static void setBlockedWhileUnzipping(boolean inBlockedWhileUnzipping) {
        blockedWhileUnzipping = inBlockedWhileUnzipping;
    }

    /**
     * Requests the dictionary list for this app version, which is inserted into the
     * url_dict_download resource. On success the JSON is saved to disk and reloaded. If any step
     * throws, the response is applied in memory only. On failure nothing happens, and the
     * configuration loaded at startup stays in use.
     */
    public void loadAvailableDicts(final long inStartCount) {
        final Context theContext = this.getBaseContext();

        String theVersion = PelvetoApplication.getAppVersion();
        String theURL = theContext.getString(R.string.url_dict_download, theVersion);
        AsyncHttpClient theClient = new AsyncHttpClient();
        RequestParams theParameters = new RequestParams();

        theClient.get(theURL, theParameters, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int inStatusCode, final Header[] inHeaders, final JSONObject inResponse) {
                try {
                    // If saveConfiguration returns false because the rename failed, the reload and
                    // the alert are skipped and the previously loaded configuration stays.
                    if (saveConfiguration(theContext, inResponse)) {
                        DebugLog(TAG, "DictionaryConfiguration loaded and written");
                        DictionaryConfiguration.loadConfiguration(theContext);

                        // inStartCount is the count read before this start's increment, narrowed
                        // to int for the check.
                        if (DictionaryConfiguration.shouldShowCopyNotificationAlert((int) inStartCount)) {
                            showCopyNotificationAlert();
                        }
                    }
                } catch (final Exception anException) {
                    // Reached when writing, reloading or showing the alert throws; the response
                    // then replaces the configuration only in memory.
                    DictionaryConfiguration.setConfiguration(inResponse);
                    DebugLog(TAG, "DictionaryConfiguration updated withou saving");
                }
            }

            @Override
            public void onFailure(final int inStatus, final Header[] inHeaders, final Throwable inThrowable, final JSONObject inResponse) {

            }
        });
    }

    /**
     * Writes the JSON with a four-space indent to name + ".tmp" in the files directory, then
     * renames it onto the real name. A failed write therefore never leaves a partial file under
     * the real name. Returns the result of renameTo, and write errors propagate to the caller.
     * openFileOutput takes only the file name, which matches theFile because both resolve in
     * getFilesDir().
     */
    private boolean saveConfiguration(final Context inContext, final JSONObject inResponse) throws Exception {

        String theName = inContext.getString(R.string.filename_dict_conf);
        File theDirectory = inContext.getFilesDir();
        File theFile = new File(theDirectory, theName + ".tmp");
        OutputStream theStream = inContext.openFileOutput(theFile.getName(), Context.MODE_PRIVATE);

        try {
            theStream.write(inResponse.toString(4).getBytes());
        } finally {
            // The stream is closed even when the write throws, and always before the rename.
            theStream.close();
        }

        return theFile.renameTo(new File(theDirectory, theName));
    }

    /**
     * Shows a dialog the user can't cancel over the registered activity, asking for the
     * copy-notification permission. It does nothing when no activity is registered. Allow starts
     * the permission request from that activity, and deny only dismisses the dialog.
     */
    public void showCopyNotificationAlert() {
        final Activity theActivity = this.getCurrentActivity();

        if (theActivity != null) {
            AlertDialog.Builder theBuilder = new AlertDialog.Builder(theActivity);
            View theTitleView = theActivity.getLayoutInflater().inflate(R.layout.alert_title, null);

            theBuilder.setCancelable(false);
            theBuilder.setCustomTitle(theTitleView);
            theBuilder.setMessage(R.string.messageCopyNotificationSectionNoPermission);
            theBuilder.setPositiveButton(R.string.allowCopyNotificationPermission, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface inDialog, final int inButton) {
                    PermissionDescriptionActivity.requestPermission(theActivity);
                }
            });
            theBuilder.setNegativeButton(R.string.denyCopyNotificationPermission, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface inDialog, final int inButton) {
                    inDialog.dismiss();
                }
            });
            theBuilder.create().show();

        }
    }

    /**
     * Re-extracts the bundled zip when the stored revision differs from this build's revision or
     * when the folder is missing. For example, a stored 100 with a current 101 starts extraction,
     * and equal revisions with an existing folder skip it.
     */
    public synchronized void installStaticResources() {
        final File theFolder = new FileSystem(getAppContext()).getInternalPath("staticResources", false);
        final long theRevision = Long.parseLong(PelvetoApplication.getAppRevision());

        if (theRevision != AppSettings.getLastStaticResourcesRevision() || !theFolder.exists()) {
            AsyncTask<Void, Void, Void> theTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... inParameters) {
                    extractStaticResources(theFolder);
                    return null;
                }
            };

            // The flag is set on the calling thread before execute, so readers see the unzip as in
            // progress as soon as the task is queued.
            PelvetoApplication.setBlockedWhileUnzipping(true);
            theTask.execute();
        }
    }

    /**
     * Runs on the background thread: it deletes any old folder, recreates it and unzips
     * staticResources.zip from the assets into it. Only on success does it store the revision,
     * clear the unzip flag and ask the offline dictionary manager to restart its server. Otherwise
     * the revision stays old, so the next start tries again.
     */
    private void extractStaticResources(final File inPath) {
        try {
            final InputStream theStream = this.getAssets().open("staticResources.zip");
            final FileSystem theFileSystem = new FileSystem(getAppContext());

            if (inPath.exists()) {
                theFileSystem.deleteRecursive(inPath);
            }

            inPath.mkdirs();

            if (theFileSystem.unzipFiles(theStream, inPath, "")) {
                AppSettings.setLastStaticResourcesRevision(Long.parseLong(getAppRevision()));
                DebugLog("UNzIPPER", "ASYNC unzip DONE");
                PelvetoApplication.setBlockedWhileUnzipping(false);
                OfflineDictionaryManager.getInstance().restartServerIfSuitable();
            }
        } catch (Exception anException) {
            printStackTrace(anException);
            // Failures are sent as a custom crash report that names the target path and the asset.
            ErrorReporting.getInstance().sendCustomReport(String.format("extractStaticResources(%s)", inPath), "staticResources.zip", anException);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Stops the native server held by PelvetoJni when the system reports low memory.
        PelvetoJni.getInstance().stopServer();
    }

    public static void startIVW() {

        IOLSession.startSession();
    }

    public static void stopIVW() {

        IOLSession.terminateSession();
    }

    public static String getAppRevision() {
        return appRevision;
    }

    /**
     * @return the version of the app as provided in the Manifest
     */
    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns null if onCreate has not yet run.
     */
    public static PelvetoApplication getAppContext() {
        return pelvetoApplication;
    }

    // turns <wildcard id="..._N_x"/> placeholders of the string resource into positional
    // format specifiers (%N$x, floats with one decimal) and formats them with the given arguments
    public static String getWildcardString(int id, Object... args) {
        String theOriginal = pelvetoApplication.getString(id);
        // For example, <wildcard id="x_1_s"/> becomes %1$s and id "x_2_f" becomes %2$.1f. The part
        // before the first underscore can be any text without underscores.
        Pattern thePattern = Pattern.compile("<wildcard\\s+id=['\"][^_]+_(\\d+)_([fsd])['\"]\\s*\\/>");
        Matcher theMatcher = thePattern.matcher(theOriginal);
        String theResult = theOriginal;

        while (theMatcher.find()) {
            if (theMatcher.groupCount() == 2) {
                String theReplacement = ("%" + theMatcher.group(1) + "$" + theMatcher.group(2)).replace("$f", "$.1f");
                // replace swaps every identical occurrence of the matched tag at once, so repeated
                // tags are handled in one pass.
                theResult = theResult.replace(theMatcher.group(), theReplacement);
            }
        }

        // With no arguments the string is not formatted, and the specifiers stay as literal text
        // such as %1$s.
        if (args.length > 0) {
            theResult = String.format(theResult, args);
        }
        return theResult;
    }

    // the fileURL should point to appropriate localization of the html file. In case it's not possible
    // to find localized version of the file, than English one will be taken
    // the lookup is performed in the following order (using Spanish as example):
    // 1. 'es-ES' = language and region
    // 2. 'es' = just language
    // 3. 'en' = english file
    public static String getLocalizedAssetPath(String fileName) {
        String urlPrefix = "file:///android_asset/";
        String urlPrio1 = Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry()+"/"+ fileName;
        String urlPrio2 = Locale.getDefault().getLanguage()+"/"+fileName;
        String urlPrio3 = "en/"+fileName;

        String result = urlPrefix+urlPrio3;
        AssetManager am = PelvetoApplication.getAppContext().getAssets();
        try {
            InputStream is = am.open(urlPrio1);
            result = urlPrefix + urlPrio1;
            is.close();
        } catch (IOException fileNotFound) {
            try {
                InputStream is = am.open(urlPrio2);
                result = urlPrefix + urlPrio2;
                is.close();
            } catch (IOException fileNotFound2) {
                //it's ok we provide English version
            }
        }
        return result;
    }

    /**
     * Logs only in debug mode and only for tags listed in DebugTags. Tags that are also in
     * FOCUS_TAGS log at error level, and all others at warning level.
     */
    public static void DebugLog(String inTag, String inMessage) {

        if (AppSettings.DebugMode && (Arrays.asList(AppSettings.DebugTags).contains(inTag))) {
            if (Arrays.asList(AppSettings.FOCUS_TAGS).contains(inTag)) {
                Log.e(inTag, inMessage);
            } else {
                Log.w(inTag, inMessage);
            }
        }
    }

    /**
     * Prints only in debug mode; otherwise the throwable is dropped silently.
     */
    public static void printStackTrace(Throwable inThrowable) {

        if (AppSettings.DebugMode) {
            inThrowable.printStackTrace();
            Log.e(TAG, "Exception!! " + inThrowable.getMessage());
        }
    }

    /**
     * Returns the full printed trace, or an empty string if printing it throws.
     */
    public static String getStackTrace(Throwable inThrowable) {
        String theString = "";

        try {
            StringWriter theWriter = new StringWriter();
            PrintWriter thePrintWriter = new PrintWriter(theWriter);

            inThrowable.printStackTrace(thePrintWriter);
            theString = theWriter.toString();

        } catch (Exception anException) {
//            Much to my surprise we move on...
        }


        return theString;
    }

    /**
     * Creates the tracker once, on first use. The class-level lock keeps two threads from each
     * creating one, and the call needs onCreate to have set the shared instance.
     */
    synchronized public static Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(PelvetoApplication.pelvetoApplication);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * report visiting of an activity (should be called form onResume with proper activity name)
     */
    public static void trackActivityView(String inName) {
        Tracker tracker = getDefaultTracker();

        // The screen name stays set on the shared tracker, so later hits sent through it carry
        // this name too.
        tracker.setScreenName(inName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * report an event (button pressed with some property)
     */
    public static void trackEvent(TrackCategory inCategory, String inDetail) {
        Tracker tracker = getDefaultTracker();

        // For example, TrackCategory.SHARE with the detail "mail" sends category "SHARE" and
        // action "mail".
        tracker.send(new HitBuilders.EventBuilder()
                 .setCategory(inCategory.name())
                 .setAction(inDetail)
                 .build());
    }
}
