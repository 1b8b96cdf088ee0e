/*
 * Keeps offline dictionaries in step with removable storage broadcasts. Mount and unmount
 * broadcasts only set a shared static flag. Eject stops the native server, reloads the dictionary
 * configuration and, when SD card storage is selected, cancels downloads. A finished media scan
 * reloads the configuration only if the last mount broadcast left the flag set.
 */
package com.pelveto.pelveto.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

public class MounteventBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static so the state outlives each receiver instance; starts false, so a scan before any
     * mount broadcast refreshes nothing.
     */
    static boolean mounted = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Log.e("MountEvent", "MEDIA Mounted " + intent.getDataString());
            mounted = true;
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            Log.e("MountEvent", "MEDIA unmounted " + intent.getDataString());
            mounted = false;
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.e("MountEvent", "MEDIA EJECT");
            PelvetoJni.getInstance().stopServer();
            // Failures are logged, not rethrown, so the download cancellation below still runs.
            try {
                OfflineDictionaryManager.getInstance().updateConfiguration("MediaEject");
            } catch (Exception e) {
                PelvetoApplication.printStackTrace(e);
            }
            if (AppSettings.getUseSDCardStorage()) {
                DictionaryDownloadManager.getInstance().cancelAllDownloads();
            }
        }

        if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Log.e("MountEvent", "MEDIA SCANNER FINISHED");
            // Unmount then scan-finished gives false here, skipping the refresh.
            if (mounted) {
                Log.e("MountEvent", "MEDIA DICTIONARY REFRESH");
                try {
                    OfflineDictionaryManager.getInstance().updateConfiguration("MediaScannerFinished");
                } catch (Exception e) {
                    PelvetoApplication.printStackTrace(e);
                }
            }
        }
    }
}
