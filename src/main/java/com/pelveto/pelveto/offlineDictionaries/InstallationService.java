package com.pelveto.pelveto.offlineDictionaries;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelveto.pelveto.PelvetoApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gets the DownloadManager broadcasts forwarded by DownloadCompletedBroadCastReceiver and
 * DownloadBroadcastReceiver. A completed download is installed off the main thread through
 * DictionaryDownloadManager (hash check, unzip, registration, next queued downloads, server
 * restart), so it becomes usable without the offline dictionaries screen open. A click on a
 * download notification opens that screen. The service stops itself when its work is done.
 */
public class InstallationService extends Service {
    public static final String TAG = "InstallationService";

    // One worker, so downloads are installed one after the other and each stopSelf is queued
    // behind the work started before it.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent inIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent inIntent, int inFlags, final int inStartId) {
        String theAction = inIntent != null ? inIntent.getAction() : null;
        PelvetoApplication.DebugLog(TAG, "onStartCommand(" + theAction + ")");

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(theAction)) {
            final long theId = inIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    DictionaryDownloadManager.getInstance().asyncDownloadFinished(theId, true);
                }
            });
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(theAction)) {
            Intent theIntent = new Intent(this, OfflineDictionaryActivity.class);
            theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(theIntent);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stops only when no later start came in meanwhile.
                stopSelf(inStartId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
