/*
 * Forwards each received broadcast to InstallationService by retargeting the same intent at that
 * service and starting it.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompletedBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        intent.setClass(context, InstallationService.class);
        context.startService(intent);
    }
}
