/*
 * Redirects each received broadcast intent, with its action and extras, to InstallationService and
 * starts that service.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context inContext, final Intent inIntent) {
        inIntent.setClass(inContext, InstallationService.class);
        inContext.startService(inIntent);
    }
}
