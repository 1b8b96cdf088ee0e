/*
 * Calls TranslationService.updateService on boot, quickboot power-on, the service's
 * unexpected-stop broadcast and its five-minute restart alarm, so the service is restarted or
 * stopped to match settings.
 */
package com.pelveto.pelveto.translationService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TranslationServiceBroadcastReceiver extends BroadcastReceiver {

	protected static final String HTC_POWER_ON = "android.intent.action.QUICKBOOT_POWERON";

	@Override
	public void onReceive(Context context, Intent intent) {
		String theAction = intent.getAction();

		if (Intent.ACTION_BOOT_COMPLETED.equals(theAction) || 
			HTC_POWER_ON.equals(theAction) ||
			TranslationService.SERVICE_UNEXPECTEDLY_STOPPED.equals(theAction) ||
			TranslationService.SERVICE_RESTART.equals(theAction)) {
			TranslationService.updateService(context.getApplicationContext());
		}
	}

}
