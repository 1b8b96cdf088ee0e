package com.pelveto.pelveto.offlineDictionaries;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Singleton with helper method around Android DownloadManager and DownloadTasks */
public class DictionaryDownloadManager  {
    /**
     * Status values are distinct single bits so several sources can be OR-ed together and resolved
     * through STATUS_PRIORITIES.
     */
    public final static String TAG = "DictDownloadManager";

    private static final String key_wifiqueue = "wifiqueue";
    private static final String key_pending = "pending";
    private static final String key_running = "running";
    private static final String key_installing = "installing";
    private static final String key_succeeded = "success";
    private static final String key_paused = "paused";
    private static final String key_failed = "failed";
    private static final String key_installed = "installed";

    /** Download requires unmetered (wifi) network.    Only used internally.    */
    public static final int status_paused_for_wifi = 1<<2;

    /** Queued, but not running, not loading.    Only used internally. */
    public static final int status_queued = 1<<0;

    /** Paused for other reasons like the interruption of the network link. Only used internally. */
    public static final int status_paused = 1<<1;

    /** Download finished, installing? */
    public static final int status_succeeded = 1<<5;

    /** Currently downloading? */
    public static final int status_loading = 1<<3;

    /** Download failed. */
    public static final int status_failed = 1<<4;

    /** Download succeeded and registration file present. */
    public static final int status_installed = 1<<7;

    /** Installing the package. */
    public static final int status_installing = 1<<6;

    /** If there is no download request in the DownloadManager and the dictionary is not installed. */
    public static final int status_not_downloading = 1<<8;

    /** The number of parallel tasks in the DownloadManager. */
    public static final int PARALLEL_TASKS_COUNT = 4;

    /** Pattern for parsing the dictionary name from a download URL. */
    public static final Pattern DOWNLOAD_FILE_PATTERN = Pattern.compile("/(\\w+)\\.zip$", Pattern.CASE_INSENSITIVE);

    /** Saves instance of a Singleton. */
    private static DictionaryDownloadManager instance = null;

    /**
     * Precedence for collapsing OR-ed status bits into one value: the first entry whose bit is set
     * wins. Failed beats everything and installed only wins when nothing is still in the pipeline.
     * For example, loading | installed (8 | 128 = 136) resolves to status_loading.
     */
    public static final int[] STATUS_PRIORITIES = new int[]{status_failed, status_paused_for_wifi, status_installing, status_succeeded,
            status_loading, status_paused, status_queued, status_installed, status_not_downloading};

    /** Reference to an actual DownloadManager maintained by Android. */
    private DownloadManager downloadManager = null;

    /** Internal mapping of dictionaries to download status objects [queue id, status...] of
     * all running or pending downloads in the DownloadManager. */
    private Map<String, DownloadStatus> downloadStatus;

    /** Context of Pelveto. */
    private Context context = null;

    /** Record with latest installation progress.*/
    public Map<String, String> installationProgress;

    /**
     * Prevents instantiations and creates new instance.
     */
    private DictionaryDownloadManager() {
        // Retries getSystemService up to five times and stops at the first non-null result.
        int theLimit = 5; // try max. 5 times to get a reference to the download manager;

        context = PelvetoApplication.getAppContext();
        downloadStatus = new ConcurrentHashMap<String, DownloadStatus>();
        installationProgress = new ConcurrentHashMap<String, String>();

        while (theLimit > 0
                && downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            theLimit--;
        }

        if (downloadManager == null) {
            instance = null;
        }
    }

    /**
     *
     * @return An instance of a Singleton.
     */
    public static DictionaryDownloadManager getInstance() {
        if (instance == null) {
            instance = new DictionaryDownloadManager();
        }
        return instance;
    }

    /**
     * @param inDownloadManagerStatusValue value as defined in Android DownloadManager
     * @return internal status value as defined above
     */
    private int getInternalStatusValue(int inDownloadManagerStatusValue) {
        int theInternalStatus = status_not_downloading;

        switch (inDownloadManagerStatusValue) {
            // queued
            case DownloadManager.STATUS_PENDING:
                theInternalStatus = status_queued;
                break;

            // running
            case DownloadManager.STATUS_RUNNING:
                theInternalStatus = status_loading;
                break;

            // waiting for wifi (no public DownloadManager constant)
            case 3:
                theInternalStatus = status_paused_for_wifi;
                break;

            // paused for other reasons
            case DownloadManager.STATUS_PAUSED:
                theInternalStatus = status_paused;
                break;

            // succeeded
            case DownloadManager.STATUS_SUCCESSFUL:
                theInternalStatus = status_succeeded;
                break;

            // failed
            case DownloadManager.STATUS_FAILED:
                theInternalStatus = status_failed;
                break;
        }

        return theInternalStatus;
    }

    /**
     * @param inStatus Status value as defined above.
     * @return [user-readable status, status name in MS DM] array.
     */
    private String[] statusValueToText(final int inStatus) {
        String[] theResult = new String[2];

        switch (inStatus) {
            // running
            case status_loading:
                theResult[0] = context.getString(R.string.string_download_status_running);
                theResult[1] = key_running;
                break;

            // queued
            case status_queued:
                theResult[0] = context.getString(R.string.string_download_status_pending);
                theResult[1] = key_pending;
                break;

            // waiting for wifi and other downloads belonging to the same dictionary (artificial state)
            case status_paused_for_wifi:
                theResult[0] = context.getString(R.string.string_download_status_pending);
                theResult[1] = key_wifiqueue;
                break;

            // paused for other reasons (artificial state)
            case status_paused:
                theResult[0] = context.getString(R.string.string_download_status_paused);
                theResult[1] = key_paused;
                break;

            // failed
            case status_failed:
                theResult[0] = context.getString(R.string.string_download_status_failed);
                theResult[1] = key_failed;
                break;

            // succeeded
            case status_succeeded:
                theResult[0] = context.getString(R.string.string_download_status_completed);
                theResult[1] = key_succeeded;
                break;

            // not in download manager (artificial state)
            case status_not_downloading:
                theResult[0] = "";
                theResult[1] = "";
                break;
        }

        return theResult;
    }

    /** Fetch the status of all downloads from the MS DM. */
    public void reloadDownloadStatus() {
        String theDownloadIdentifier = context.getString(R.string.string_Pelveto_Dictionary_Download);
        Cursor theCursor;

        synchronized (downloadManager) {
            DownloadManager.Query theQuery = new DownloadManager.Query();

            theCursor = downloadManager.query(theQuery);
            // Every task is first marked not started and then re-marked below if its download is
            // still in the DownloadManager. Afterwards isStarted reflects the DownloadManager's
            // current content.
            for (DownloadTask theTask : AppSettings.getDownloadTasks()) {
                theTask.setStarted(false);
            }

            if (theCursor != null) {
                int theStatusColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int theBytesLoadedColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int theBytesTotalColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int theReasonColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int theIdentifierColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_ID);
                int theDescriptionColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                int theURIColumn = theCursor.getColumnIndex(DownloadManager.COLUMN_URI);

                boolean isLoading;
                long theId;
                String theDebugStatus, theLanguagePair, theStatusText, theDescription, theURI;
                int theStatusValue, theProgress, theReason;
                theCursor.moveToFirst();
                // The cache is cleared only when the query returned a cursor. With a null cursor
                // the previous entries stay, while every task has already been marked not started.
                downloadStatus.clear();

                while (!theCursor.isAfterLast()) {
                    long theBytesLoaded = theCursor.getLong(theBytesLoadedColumn);
                    long theBytesTotal = theCursor.getLong(theBytesTotalColumn);
                    theDescription = theCursor.getString(theDescriptionColumn);
                    theURI         = theCursor.getString(theURIColumn);
                    isLoading = true;

                    // Process download status only if the dictionary was actually added
                    // from within Pelveto.
                    if (theDescription.equals(theDownloadIdentifier)) {
                        Matcher theMatcher = DOWNLOAD_FILE_PATTERN.matcher(theURI);

                        // Only URIs ending in a code (language, pair or fileset such as "kytea")
                        // plus ".zip" are tracked. Any other name is ignored even when the
                        // description matches.
                        if (theMatcher.find()
                                && theMatcher.groupCount() > 0) {
                            theId  = theCursor.getLong(theIdentifierColumn);
                            theStatusValue = theCursor.getInt(theStatusColumn);
                            theLanguagePair = theMatcher.group(1);

                            // Register the existing download request
                            DownloadTask theTask = AppSettings.findDownloadTask(theLanguagePair);

                            // Automagically produce download progress [0,100]
                            theProgress = theBytesTotal <= 0 ? 0 : (int) Math.round(1d * 100 * theBytesLoaded / theBytesTotal);

                            // Pick text description for the DM status value
                            String[] theStatusTexts = statusValueToText(getInternalStatusValue(theStatusValue));
                            theReason = theCursor.getInt(theReasonColumn);
                            theStatusText = theStatusTexts[0];
                            theDebugStatus = theStatusTexts[1];

                            // Mark download as started if it's there
                            if (theTask != null) theTask.setStarted(true);
                            theStatusValue = getInternalStatusValue(theStatusValue);

                            if (key_failed.equals(theDebugStatus)) {
                                isLoading = false;
                            }

                            // Update the completed status with installation progress
                            if (key_succeeded.equals(theDebugStatus) || key_installing.equals(theDebugStatus)) {
                                String theProgressText = installationProgress.get(theLanguagePair);
                                if (theProgressText != null) {
                                    // An empty progress text is shown as "0 %".
                                    if (theProgressText.trim().length() < 1) theProgressText = "0 %";
                                    theStatusText += " (" + theProgressText + ")";
                                }
                            }

                            PelvetoApplication.DebugLog(TAG, "Got status id:" + theId + ", dict: " + theLanguagePair + ", statustext: " + theStatusText + ", debugstatus: " + theDebugStatus);

                            // Especially failed download are to be removed
                            if (theDebugStatus.equals(key_failed)) {
                                downloadManager.remove(theId);

                                theTask = AppSettings.findDownloadTask(theLanguagePair);
                                if (theTask != null) theTask.setStarted(false);
                            }

                            // Record the download status
                            downloadStatus.put(theLanguagePair,
                                    new DownloadStatus(theId, theLanguagePair, isLoading,
                                            theStatusText, theProgress, theReason, theStatusValue)
                            );
                        }
                    }

                    theCursor.moveToNext();
                }

                theCursor.close();
            }
        }

        // Add all dictionaries that have been selected but have not been downloaded yet.
        createMissingDownloadStatus();
    }

    /**
     * Create fake download status for missing (pending) downloads.
     */
    private void createMissingDownloadStatus() {
        for (DownloadTask theTask : AppSettings.getDownloadTasks()) {
            String theCode = theTask.getDictionary();

            if (!downloadStatus.containsKey(theCode)) {
                String theName = context.getString(R.string.string_download_status_pending);

                // Queue id -1 marks an entry that exists only here. stopDownload,
                // getActiveDownloads and findDownloadStatusForId rely on negative ids not being
                // DownloadManager ids.
                downloadStatus.put(theCode,
                        new DownloadStatus(-1, theCode, true, theName, 0,0, status_queued)
                );
                PelvetoApplication.DebugLog(TAG, "fake status id: -1, dict: " + theCode + ", statustext: fake pending");
            }
        }
    }


    /**
     *
     * @return The instance of Android DownloadManager
     */
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Install all finished downloads that are neither registered nor currently being installed.
     */
    public void installFinishedDownloads() {
        // downloadFinished removes entries from downloadStatus while this loop runs.
        // ConcurrentHashMap iteration tolerates that.
        for (DownloadStatus theStatus : downloadStatus.values()) {
            OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();

            if (theStatus.getStatusValue() == status_succeeded
                    && !theManager.hasValidRegistration(theStatus.getCode(), true)
                    && !theManager.hasRunningInstallations(theStatus.getCode())) {
                asyncDownloadFinished(theStatus.getQueueId(), true);
            }
        }
    }

    public void asyncDownloadFinished(final long inId,
                                      final boolean inStartServer) {
        FutureTask<Void> theTask =
                new FutureTask<Void>(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        downloadFinished(inId);

                        updateDownloadTasks();

                        try {
                            OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();

                            // The server is restarted only for the currently selected dictionary,
                            // and only once it is fully registered. A failure here is only logged.
                            if (inStartServer && theManager.hasValidRegistration(AppSettings.getCurrentDictionary(), true)) {
                                PelvetoJniServerThread.start(AppSettings.getCurrentDictionary());
                            }
                        } catch (Exception anException) {
                            Log.i("DDM", "Can't start server.", anException);
                        }

                        return null;
                    }
                });

        // FutureTask.run executes call on the current thread, so this method blocks until
        // installation ends. Exceptions from call are stored in the task; get hands them over to
        // be logged.
        theTask.run();
        try {
            theTask.get();
        } catch (Exception anException) {
            Log.e(TAG, String.format("asyncDownloadFinished(%d)", inId), anException);
        }
    }

    /**
     * Stops all requested downloads including the downloads that is referenced from the
     * original Action (multiple download actions including download request for each dictionary
     * and each fileset). */
    public void stopDownload(final DownloadStatus inStatus) {
        PelvetoApplication.DebugLog(TAG, "StopDownload " + inStatus.getCode());

        // Fake download status, that only exists in this class, we can directly remove the task.
        if (inStatus.getQueueId() < 0) {
            AppSettings.removeDownloadTask(inStatus.getCode());
        } else {
            Set<String> theLanguages = new HashSet<String>();
            Set<DownloadStatus> theStatusObjects = new HashSet<DownloadStatus>();

            // Register all active download entries for language or dictionary locale
            for (DownloadStatus theStatus : downloadStatus.values()) {
                // Languages referenced by other four-character dictionary entries are collected so
                // their shared language downloads survive. For example, stopping "deen" while
                // "defr" is listed keeps "de" and "fr", and only "en" is stopped with it.
                if (theStatus.getQueueId() != inStatus.getQueueId()) {
                    String theCode = theStatus.getCode().toLowerCase();

                    if (theCode.length() == 4) {
                        theLanguages.add( theCode.substring(0, 2) );
                        theLanguages.add(theCode.substring(2, 4) );
                    }
                }
            }

            // Register the relevant deletion actions. Languages still referenced by another
            // dictionary download are kept.
            theStatusObjects.add(inStatus);
            // Also stopped are the two-character language entries of the stopped dictionary that
            // no other dictionary still needs.
            List<String> theStoppedLanguages = Arrays.asList(PelvetoConfiguration.splitLanguagePairLocales(inStatus.getCode()));
            for (DownloadStatus theStatus : downloadStatus.values()) {
                if (theStatus.getQueueId() != inStatus.getQueueId()
                        && theStatus.getCode().length() == 2
                        && theStoppedLanguages.contains(theStatus.getCode())
                        && !theLanguages.contains(theStatus.getCode())) {
                    PelvetoApplication.DebugLog(TAG, "StopDownload remove reference "  + theStatus.getCode());
                    theStatusObjects.add(theStatus);
                }
            }

            // Remove everything in the synchronized block
            synchronized (downloadManager) {
                for (DownloadStatus theStatus : theStatusObjects) {
                    AppSettings.removeDownloadTask(theStatus.getCode());

                    // Fake entries (negative id) have no DownloadManager request to remove.
                    if (theStatus.getQueueId() >= 0) {
                        downloadManager.remove(theStatus.getQueueId());
                    }

                    downloadStatus.remove(theStatus.getCode());
                }
            }
        }
    }

    /**
     * @param inUrl Complete URL to the file to be downloaded.
     * @param inDictionary Code of the dictionary, language or fileset.
     * @param inAllowMobile defines if the download should be allowed on mobile networks.
     * @return If request was successfully registered in Android DownloadManager.
     */
    public boolean startDownload(final String inUrl, final String inDictionary, boolean inAllowMobile) {
        DownloadManager.Request theRequest = new DownloadManager.Request(Uri.parse(inUrl));
        PelvetoApplication.DebugLog(TAG, "start Download " + inDictionary);

        PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.DOWNLOAD, inDictionary);

        // Initialize the connection types
        int theNetworkFlags = DownloadManager.Request.NETWORK_WIFI;

        // WiFi is always allowed; mobile networks only on request.
        if (inAllowMobile) theNetworkFlags |= DownloadManager.Request.NETWORK_MOBILE;

        FileSystem theFileSystem = new FileSystem(context);
        File theDirectory = theFileSystem.getDownloadDirectory();

        // reloadDownloadStatus only recognises downloads whose description equals this string.
        // Changing it leaves earlier downloads in the DownloadManager unrecognised.
        theRequest.setDescription(context.getString(R.string.string_Pelveto_Dictionary_Download));
        theRequest.setTitle(convertFilenameToReadable(inDictionary));
        theRequest.setVisibleInDownloadsUi(true);
        theRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        theRequest.setAllowedNetworkTypes( theNetworkFlags );

        if (theDirectory != null) {
            FileInformation theInformation = DictionaryConfiguration.getFileInformation(inDictionary);
            if (theInformation != null) {
                long theFreeSpace = theFileSystem.getAvailableMemory(theDirectory);
                // The free space must exceed the extracted size plus the archive size, because
                // both exist during installation. For example, a 40 MB zip with 110 MB plain size
                // needs more than 150 MB free. Otherwise no destination is set and the
                // DownloadManager picks its default location.
                long theNeededSpace   = theInformation.getPlainSize() + theInformation.getSize();
                File theFile      = new File(theDirectory, inDictionary + ".zip");

                if (theFreeSpace > theNeededSpace && FileSystem.canCreateFile(theFile)) {
                    Uri	theURI = Uri.fromFile(theFile);

                    theRequest.setDestinationUri(theURI);
                }
            }
        }

        return enqueueRequest(theRequest);
    }

    /**
     *
     * @param inRequest request
     * @return If request was enqueued in DownloadManager of Android.
     */
    private boolean enqueueRequest(DownloadManager.Request inRequest) {
        boolean theResult = false;

        synchronized (downloadManager) {
            long theId;

            try {
                // On a SecurityException the request is retried once without an explicit
                // destination. A second failure propagates to the caller.
                theId = downloadManager.enqueue(inRequest);
            } catch (SecurityException anException) {
                // retry
                inRequest.setDestinationUri(null);
                theId = downloadManager.enqueue(inRequest);
            } catch(IllegalArgumentException anException){
                // An IllegalArgumentException here is treated as the DownloadManager being
                // disabled. All tasks are cancelled so they are not retried, and false is
                // returned.
                MessageBroadcastReceiver.showAlert(context, "DownloadManager is disabled on your phone. You need to activate it in order to download dictionaries.");

                AppSettings.cancelAllDownloadTasks();

                return theResult;
            }

            PelvetoApplication.DebugLog(TAG, String.format("enqueueRequest(%s): id=%d", inRequest, theId));

            theResult = true;
        }

        return theResult;
    }

    /** Convert filename to user readable name for download notification.
     * @param inName filename
     *
     * @return readble name */
    private static String convertFilenameToReadable(String inName) {
        String theResult;
        FileInformation theFileSet = DictionaryConfiguration.getFileSetInformation(inName);

        // A fileset name is used as is. Otherwise two-character codes are shown as languages and
        // four-character codes as dictionaries. Any other length falls back to the upper-cased
        // name.
        if (theFileSet != null && theFileSet.getName().equalsIgnoreCase(inName)) {
            theResult = PelvetoApplication.getWildcardString(R.string.string_fileset_name, inName);
        } else {
            theResult = PelvetoApplication.getWildcardString(R.string.string_dictionary_name, inName.toUpperCase());
            if (inName.length() == 2) {
                theResult =
                        PelvetoApplication.getWildcardString(R.string.string_language_name,
                                PelvetoConfiguration.getLocalizedReadableName(inName));
            } else if (inName.length() == 4) {
                theResult =
                        PelvetoApplication.getWildcardString(R.string.string_dictionary_name,
                                PelvetoConfiguration.getLocalizedReadableName(inName));
            }
        }

        return theResult;
    }

    /**
     * Start the installation after the download finished.
     *
     * @param inId downloadId that identifies the downloaded item
     */
    public void downloadFinished(long inId) {
        OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
        // This snapshot is taken before installing so updateInstalledTask can report which
        // dictionaries became complete through this download.
        Set<String> theInstalledDictionaries = new HashSet<String>(theManager.getAllOfflineDictionaries()); // save current status before the download is installed

        // Reloads the status from the DownloadManager before the lookup.
        DownloadStatus theStatus = findDownloadStatusForId(inId);

        Log.i(TAG, String.format("downloadFinished(%d): code = %s", inId, theStatus != null ? theStatus.getCode() : null));
        if (theStatus == null) {
            Log.w(TAG, String.format("downloadFinished(%d): status = null", inId));
        } else if (checkDownloadStatus(inId, theStatus)) {
            Uri theTargetURI = getTargetURIForId(inId);
            if (theTargetURI == null) {
                Log.w(TAG, String.format("downloadFinished(%d): uri = null", inId));
            } else {
                boolean isSuccessful   = theManager.installFromUri(theTargetURI, theStatus.getCode(), 0);
                Log.i(TAG, String.format("downloadFinished(%d): success = %s", inId, isSuccessful));

                // Set to installing first; updateStatusAndShowMessage then changes it to installed
                // or failed.
                theStatus.setStatusValue(status_installing);
                updateStatusAndShowMessage(theStatus, isSuccessful);
                updateInstalledTask(theInstalledDictionaries, theStatus);
            }
        } else {
            Log.w(TAG, String.format("downloadFinished(%d): status = invalid", inId));
        }

        // The request and its cache entry are removed whatever the outcome, including when no
        // status was found.
        synchronized (downloadManager) {
        	downloadManager.remove(inId);

        	if (theStatus != null) downloadStatus.remove(theStatus.getCode());
		}
    }

    /** Set status value in the internal status once the download was installed and notify
     * ui layer about the installation.
     * @param inStatus The status to be updated.
     * @param inSuccess If the installation was successful. */
    private void updateStatusAndShowMessage(DownloadStatus inStatus, boolean inSuccess) {
        String theCode = inStatus.getCode();
        String theName = PelvetoConfiguration.getLocalizedReadableName(theCode);

        if (inSuccess) {
            inStatus.setStatusValue(status_installed);
        } else {
            // Four-character codes get the dictionary failure text, all others the language
            // failure text.
            int theResourceId = theCode.trim().length() == 4 ?  R.string.string_dict_failed : R.string.string_lang_failed;
            String theMessage = PelvetoApplication.getWildcardString(theResourceId, theName);

            inStatus.setStatusValue(status_failed);

            MessageBroadcastReceiver.showMessage(context, theMessage);
        }
    }

    private void updateInstalledTask(Set<String> inInstalledDictionaries, DownloadStatus inStatus) {
        DownloadTask theTask = AppSettings.findDownloadTask(inStatus.getCode());

        if (theTask != null) {
            AppSettings.removeDownloadTask(theTask);

            // Check if an installation is finished.
			List<String> theNewDictionaries = OfflineDictionaryManager.getInstance().getAllOfflineDictionaries();

			// Every dictionary present now but missing from the snapshot is announced. A single
			// language download can complete several dictionaries at once.
			for (String theCode : theNewDictionaries) {
				if (!inInstalledDictionaries.contains(theCode)) {
                    String theName = PelvetoConfiguration.getLocalizedReadableName(theCode);
                    String theMessage = PelvetoApplication.getWildcardString(R.string.string_dict_installed, theName);

                    PelvetoApplication.DebugLog(TAG, theCode + " is new");
                    MessageBroadcastReceiver.showMessage(context, theMessage);
                }
            }
        }
    }

    /**
     * Check if the download was successful. If not, notify user, else do nothing.
     * @param inId Download Identifier.
     * @param inStatus Download status object.
     * @return If the download is valid and ready to install.
     */
    private boolean checkDownloadStatus(long inId, DownloadStatus inStatus) {
        boolean theResult = true;

        // A null status counts as valid. Only a failed status stops the installation and removes
        // both the request and its task.
        if (inStatus != null && inStatus.getStatusValue() == status_failed) {
            String theName = PelvetoConfiguration.getLocalizedReadableName(inStatus.getCode());
            String theMessage = PelvetoApplication.getWildcardString(R.string.string_dict_failed, theName);
            boolean theShowDialogFlag = false;

            downloadManager.remove(inId);
            AppSettings.removeDownloadTask(inStatus.getCode());

            switch (inStatus.getReason()) {
                case DownloadManager.ERROR_CANNOT_RESUME:
                    PelvetoApplication.DebugLog(TAG, "ERROR_CANNOT_RESUME");
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    PelvetoApplication.DebugLog(TAG, "ERROR_DEVICE_NOT_FOUND");
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    PelvetoApplication.DebugLog(TAG, "ERROR_FILE_ALREADY_EXISTS");
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    PelvetoApplication.DebugLog(TAG, "ERROR_FILE_ERROR");
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    PelvetoApplication.DebugLog(TAG, "ERROR_HTTP_DATA_ERROR");
                    break;
                // Only a lack of space gets an alert dialog with the memory hint. All other
                // reasons show a plain message.
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    PelvetoApplication.DebugLog(TAG, "ERROR_INSUFFICIENT_SPACE");
                    theMessage += ". " + PelvetoApplication.getAppContext().getString(R.string.string_settings_not_enough_memory);
                    theShowDialogFlag = true;
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    PelvetoApplication.DebugLog(TAG, "ERROR_TOO_MANY_REDIRECTS");
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    PelvetoApplication.DebugLog(TAG, "ERROR_UNHANDLED_HTTP_CODE");
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                default:
                    PelvetoApplication.DebugLog(TAG, "ERROR_UNKNOWN");
                    break;
            }

            if (theShowDialogFlag) {
                MessageBroadcastReceiver.showAlert(PelvetoApplication.getAppContext(), theMessage);
            } else {
                MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), theMessage);
            }

            theResult = false;
        }

        return theResult;
    }

	/**
	 *
	 * @param inId download identifier
	 * @return Corresponding download status from internal cache.
	 */
    private DownloadStatus findDownloadStatusForId(long inId) {
    	// Reloads first so ids of requests enqueued since the last reload are found.
    	reloadDownloadStatus();

    	for (DownloadStatus theStatus : downloadStatus.values()) {
    		if (theStatus.getQueueId() == inId) return theStatus;
    	}

    	return null;
	}

	/**
	 *
	 * @param inId download identifier
	 * @return Path to the downloaded file of the completed request.
	 */
	private Uri getTargetURIForId(long inId) {
		// Returns the file URI of a completed request, as stored by the DownloadManager.
		synchronized (downloadManager) {
			return downloadManager.getUriForDownloadedFile(inId);
		}
	}

    /** (Re) start the pending download tasks if download slots are available.    */
    public void updateDownloadTasks() {
        PelvetoApplication.DebugLog(TAG,
                "Work on Download Tasks: " + AppSettings.getDownloadTasks().size() + " tasks todo");

        int theCountOfStartedTasks = 0;
        // Counted before resetDownloadTasks, which may mark all tasks as not started again.
        int theCountOfActiveDownloads = getActiveDownloads().size();
        OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();

        // Work through list of tasks and add downloads to DM if possible.
        resetDownloadTasks();
        for (DownloadTask theTask : AppSettings.getDownloadTasks()) {
            // Checked before every task, started or not, so at most PARALLEL_TASKS_COUNT requests
            // are active. For example, with 3 active, the first unstarted task brings the total to
            // 4 and the check before the next task ends the loop.
            if (theCountOfActiveDownloads + theCountOfStartedTasks >= PARALLEL_TASKS_COUNT) {
                break;
            }

            if (!theTask.isStarted()) {
                String theURL = theManager.getDownloadUrlOfLanguage(theTask.getDictionary());
                theTask.setStarted( startDownload(theURL, theTask.getDictionary(), theTask.useMobileNetwork()) );

                // Counted even when startDownload returned false, so a failed enqueue still uses a
                // slot in this pass.
                theCountOfStartedTasks++;
            }
        }
    }

    private void resetDownloadTasks() {

        // Clean up the finished downloads, if any.
        removeFinishedDownloads();

        List<DownloadTask> theTasks = AppSettings.getDownloadTasks();

        // If there are tasks left but no active downloads in the download manager,
        // mark all tasks as not started so that they are started again.
        if (getActiveDownloads().isEmpty()
                && !theTasks.isEmpty()) {
            PelvetoApplication.DebugLog(TAG, "Stranger Zustand, resette alle download tasks, fertige downloads gingen verloren");

            for (DownloadTask task : theTasks) {
                task.setStarted(false);
            }
        }
    }

    private void removeFinishedDownloads() {
        for (DownloadStatus theStatus : downloadStatus.values()) {
            // Removes DownloadManager requests for codes whose installation progress text equals
            // "failed", ignoring case.
            if (installationProgress.containsKey(theStatus.getCode())
            && installationProgress.get(theStatus.getCode()).equalsIgnoreCase(key_failed)) {
                downloadManager.remove(theStatus.getQueueId());
            }
        }
    }

    /** Counts the known download status entries, including pending tasks.
     * @return The number of download status entries.*/
    public int getDownloadQueueLength() {
        reloadDownloadStatus();

        // Includes the fake entries for tasks not yet in the DownloadManager.
        return downloadStatus.size();
    }

    /** Return a list with IDs of all downloads that are in the MS DM in the queued, pending-loading,
     * running or just installation done state.
     * @return List of all queued or pending downloads IDs.*/
    public List<Long> getActiveDownloads() {
        List<Long> theResult = new ArrayList<Long>();

        reloadDownloadStatus();

        for (DownloadStatus theStatus : downloadStatus.values()) {
            // Every entry with a DownloadManager id counts, whatever its status value. Fake
            // entries with -1 are excluded.
            if (theStatus.getQueueId() > -1) {
                theResult.add(Long.valueOf(theStatus.getQueueId()));
            }
        }

        return theResult;
    }

    /**
     * @param inDictionary The string identifying the dictionary locale.
     * @return The status Object for a given dictionary name.
     */
    public DownloadStatus getDownloadStatus(final String inDictionary) {
        OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();

        DownloadStatus theStatus = downloadStatus.get(inDictionary);

        // Order is: cached download entry, then full registration (installed, 100), then running
        // installation (installing, 100), else a default status. Never returns null.
        if (theStatus != null) {
            return theStatus;
        } else if (theManager.hasValidRegistration(inDictionary, true)) {
            return new DownloadStatus(-1, inDictionary, false,
                    "installed", 100, 0, status_installed);
        } else if (theManager.hasRunningInstallations(inDictionary)) {
            return new DownloadStatus(-1, inDictionary, false,
                    "installing", 100, 0, status_installing);
        } else {
            return new DownloadStatus(inDictionary);
        }
    }

    private void filterLog(String inMessage, String ... inDictionary) {
        // This is a substring test, so "de", "fr", "it" and "en" also match. At least one
        // dictionary argument must be passed.
        if ("defr,iten".contains(inDictionary[0])) {
            PelvetoApplication.DebugLog(TAG, inMessage);
        }
    }
    /**
     * Determines the aggregate download status of a dictionary, a fileset or a language.
     *
     * @param inLanguagePair language pair, e.g. deen or eses
     * @return Status Object for the given dictionary name.
     */
    public DownloadStatus getAggregateDownloadStatus(final String inLanguagePair) {
        List<DownloadStatus> theSources = new ArrayList<DownloadStatus>();
        DownloadStatus theStatus = getDownloadStatus(inLanguagePair);

        // Languages and filesets have no dictionary information, so they get the plain status from
        // getDownloadStatus.
        if (DictionaryConfiguration.getDictionaryInformation(inLanguagePair) != null) {
            int theAggregateStatus = 0;
            List<FileInformation> theFileSets = new ArrayList<FileInformation>();
            OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();

            // The plain status is kept when nothing is downloading or installing and the pair is
            // either fully registered or has no registered parts at all. Only a partly installed
            // or active pair is aggregated.
            if (theStatus != null
                    && !theStatus.isDownloading()
                    && theStatus.getStatusValue() != status_installing
                    && (theManager.hasValidRegistration(inLanguagePair, true)
                    || !theManager.hasPartsOfRegistration(inLanguagePair))) {
                // Use default status
                filterLog("AGGREGATE Default Status: " + inLanguagePair, inLanguagePair);
            } else {
                // Constructed aggregate downloading status if any dict, language or one
                // of the fileset is currently in the pipeline
                String[] theLanguages = PelvetoConfiguration.splitLanguagePairLocales(inLanguagePair);
                Map<String, Double> theSizes = new HashMap<String, Double>();
                double theDownloadedEstimate = 0.0;
                double theFullSize = 0.0;
                String[] theCodes = new String[] {
                        inLanguagePair, theLanguages[0], theLanguages[1]};

                theStatus = null;
                for (String theCode : theCodes) {
                	theSources.add( getDownloadStatus(theCode) );

                    FileInformation theInformation = DictionaryConfiguration.getDictionaryInformation(theCode);
                    if (theInformation == null) {
                        theInformation = DictionaryConfiguration.getLanguageInformation(theCode);
                    }

                    if (theInformation != null) {
                        // Sizes are kept in megabytes and keyed by name, which must match the
                        // status code for the progress weighting below.
                        theSizes.put(theInformation.getName(), theInformation.getSize() / FileInformation.MB);
                        for (FileInformation theSubInformation : theInformation.getFileSets()) {
                            theSources.add( getDownloadStatus(theSubInformation.getName()) );
                        }
                    }
                }

                // The source whose code equals the pair, ignoring case, becomes the result. The
                // first source is always getDownloadStatus(inLanguagePair), which never returns
                // null. The setters below may therefore change the cached entry in downloadStatus
                // itself, not a copy.
                for (DownloadStatus theSource : theSources) {
                	if (theSource.getCode().equalsIgnoreCase(inLanguagePair)) theStatus = theSource;
                    theAggregateStatus |= theSource.getStatusValue();

                    // Only the dictionary and its two languages have sizes, so filesets add status
                    // bits but not progress. Progress is weighted by size: dict 20 MB at 50 %,
                    // language 10 MB at 100 %, language 10 MB at 0 % gives (10 + 10 + 0) / 40 = 50
                    // %.
                    if (theSizes.containsKey(theSource.getCode())) {
                        double theSize = theSizes.get(theSource.getCode());

                        theFullSize += theSize;
                        theDownloadedEstimate += theSource.getProgress() * theSize / 100; // correct estimate based on size
                    }
                }

                int theAggregateProgress = 0;
                if (theFullSize > 0) {
                    // Capped at 100 in case source progress values add up to more than their
                    // sizes.
                    theAggregateProgress = Math.min((int) Math.round(theDownloadedEstimate / theFullSize * 100), 100);
                }

                theAggregateStatus = evaluateAggregateDownloadStatus(theAggregateStatus);
                filterLog("Evaluate Aggregate status: " + inLanguagePair + ": " + theAggregateStatus + " " + statusValueToText(theAggregateStatus)[0], inLanguagePair);

                theStatus.setStatusValue(theAggregateStatus);
                theStatus.setProgress(theAggregateProgress);
                // Every state still in the pipeline, including finished-but-not-installed, counts
                // as downloading. Failed, installed and not downloading do not.
                theStatus.setDownloading(theAggregateStatus == status_paused
                	|| theAggregateStatus == status_paused_for_wifi
                	|| theAggregateStatus == status_queued
                	|| theAggregateStatus == status_loading
                	|| theAggregateStatus == status_installing
                	|| theAggregateStatus == status_succeeded);
                theStatus.setStatus(statusValueToText(theAggregateStatus)[0]);

                // For installing or succeeded, the text is replaced by that of the first source in
                // the same state. That text may carry the installation progress appended in
                // reloadDownloadStatus.
                if (theStatus.getStatusValue() == status_installing
                	|| theStatus.getStatusValue() == status_succeeded) {
                	for (DownloadStatus theSource : theSources) {
                		if (theSource.getStatusValue() == status_installing
                		|| theSource.getStatusValue() == status_succeeded) {
                			theStatus.setStatus(theSource.getStatus());
                			break;
                		}
                	}
                }

                filterLog("Aggerate text: " + theStatus.getStatus(), inLanguagePair);
            }
        }

        return theStatus;
    }

    /**
     * Each entry in STATUS_PRIORITIES is a single bit, so the test only checks whether that bit is
     * set. An input of 0, or one with no known bit, yields status_not_downloading.
     */
    int evaluateAggregateDownloadStatus(int inAggregateStatus) {
        for (int thePriority : STATUS_PRIORITIES) {
            if ( (inAggregateStatus & thePriority) == thePriority) {
                return thePriority;
            }
        }

        return status_not_downloading;
    }

    /** Cancels all downloads, also the ones that are currently running.    */
    public void cancelAllDownloads() {
        Log.e("DDM", "CANCEL ALL DOWNLOADS");

        // Tasks are cancelled first so that no pending task restarts a download while the running
        // ones are stopped.
        AppSettings.cancelAllDownloadTasks();

        // stopDownload removes entries during this iteration, which ConcurrentHashMap allows.
        for (DownloadStatus theStatus : downloadStatus.values()) {
            if (theStatus.isDownloading()) {
                stopDownload(theStatus);
            }
        }
    }

    /**
     * A requested download of a dictionary, language or fileset. isStarted means a request exists
     * for it in the Android DownloadManager.
     */
    public static class DownloadTask {
        private final String dictionary;
        private boolean useMobileNetwork;
        private boolean isStarted;

        private static final String key_dict = "dictionary";
        private static final String key_usemobile = "usemobile";
        private static final String key_started  = "started";

        /** @param inLanguagePair The identifier of language pair or fileset.    */
        public DownloadTask(String inLanguagePair, boolean inUseMobile) {
            this(inLanguagePair, inUseMobile, false);
        }

        /**
         * @param inDictionary The identifier of language pair or fileset.
         * @param inUseMobileNetwork If mobile network is to be used for this download.
         * @param inIsStarted If the download is already running in Android DM
         */
        public DownloadTask(String inDictionary, boolean inUseMobileNetwork, boolean inIsStarted) {
            dictionary = inDictionary;
            useMobileNetwork = inUseMobileNetwork;
            isStarted = inIsStarted;
        }

        @Override
        public boolean equals(Object inObject) {
            boolean theResult = false;

            // Comparison ignores case. A null or non-task argument throws inside the try and
            // yields false.
            try {
                DownloadTask theTask = (DownloadTask) inObject;

                theResult = dictionary.equalsIgnoreCase(theTask.getDictionary());
            } catch (Exception anException) {
                // keep default value and avoid NPE
            }

            return theResult;
        }

        @Override
        public int hashCode() {
            // Case is ignored here as in equals.
            return dictionary.toLowerCase().hashCode();
        }

        /**
         * Returns null for null input, or when "dictionary" or "usemobile" is missing. "started"
         * is optional and defaults to false.
         */
        public static DownloadTask fromJSON(final JSONObject inObject) {
            if (inObject != null) {
                try {
                    return new DownloadTask(inObject.getString(key_dict),
                            inObject.getBoolean(key_usemobile),
                            inObject.optBoolean(key_started, false));
                } catch (JSONException anException) {
                    PelvetoApplication.printStackTrace(anException);
                }
            }

            return null;
        }

        public JSONObject toJSON() {
            JSONObject theObject = new JSONObject();

            try {
                theObject.put(key_usemobile, useMobileNetwork());
                theObject.put(key_dict, getDictionary());
                theObject.put(key_started,  isStarted());
            } catch (JSONException anException) {
                PelvetoApplication.printStackTrace(anException);
                theObject = null;
            }

            return theObject;
        }

        /** @return The identificator of fileset or dictionary. */
        public String getDictionary() {
            return dictionary;
        }

        /** @return If mobile network is to be used for this task. */
        public boolean useMobileNetwork() {
            return useMobileNetwork;
        }

        public void setUseMobileNetwork(boolean inUseMobileNetwork) {
            useMobileNetwork = inUseMobileNetwork;
        }

        /** @return If the download is already registered in Android DM. */
        public boolean isStarted() {
            return isStarted;
        }

        public void setStarted(boolean inStarted) {
            isStarted = inStarted;
        }

    }
}
