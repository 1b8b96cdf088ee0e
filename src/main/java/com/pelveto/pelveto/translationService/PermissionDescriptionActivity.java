package com.pelveto.pelveto.translationService;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

/**
 * Leads the user to the system screen that grants the overlay permission TranslationService needs
 * (TranslationService.hasPermission). The screen is started for a result, so the calling activity
 * gets TranslationService.OVERLAY_PERMISSION (1234) in onActivityResult and starts the service.
 */
public class PermissionDescriptionActivity extends AppCompatActivity {

    /**
     * Unlike TranslationService.requestPermission this does not check the translation mode: callers
     * may enable the translations just before, and the mode picks that up only when an activity
     * pauses. Below Android M the permission is given at installation and nothing is started.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static public void requestPermission(Context inContext) {
        if (TranslationService.requiresPermission()) {
            Intent theIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, TranslationService.SERVICE_URI);

            if (inContext instanceof Activity) {
                ((Activity) inContext).startActivityForResult(theIntent, TranslationService.OVERLAY_PERMISSION);
            } else {
                theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inContext.startActivity(theIntent);
            }
        }
    }
}
