/*
 * Shows a screen that explains translation display and lets the user accept it. Accepting stores
 * translation display as allowed, then either closes the screen when TranslationService already
 * reports the permission or hands off to PermissionDescriptionActivity to request it. The screen
 * closes itself on every resume once the permission is held. When the overlay permission request
 * returns, it starts the service before closing. Static helpers read and store a flag, defaulting
 * to true, that says whether asking is allowed, and open this screen.
 */
package com.pelveto.pelveto.translationService;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;

/**
 * Translation Service Description
 */
public class TranslationServiceDescriptionActivity extends AppCompatActivity {

    /**
     * Settings key for the flag that the static helpers below read and write.
     */
    public static final String ALLOWS_ASKING_FOR_PERMISSION = "allowsAskingForPermission";

    @Override
    protected void onCreate(@Nullable Bundle inBundle) {
        super.onCreate(inBundle);
        setContentView(R.layout.translation_service_description);
        Button theCloseButton = (Button) findViewById(R.id.close);
        View theDescriptionView = findViewById(R.id.permission_description);
        View theAcceptButton = findViewById(R.id.accept);
        View theLaterButton = findViewById(R.id.later);
        View theDeclineButton = findViewById(R.id.decline);

        // Later, close and decline are always hidden, so accept is the only action this screen can
        // offer.
        theLaterButton.setVisibility(View.GONE);
        theCloseButton.setVisibility(View.GONE);
        theDeclineButton.setVisibility(View.GONE);

        // With the permission already held there is nothing to ask, so the description and accept
        // button stay hidden.
        if (TranslationService.hasPermission()) {
            theDescriptionView.setVisibility(View.GONE);
            theAcceptButton.setVisibility(View.GONE);
        } else {
            theDescriptionView.setVisibility(View.VISIBLE);
            theAcceptButton.setVisibility(View.VISIBLE);
            theAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    // The setting is stored as true before the permission check, so it stays true
                    // whatever the permission request that may follow returns.
                    AppSettings.setAllowsDisplayTranslations(true);
                    if (TranslationService.hasPermission()) {
                        finish();
                    } else {
                        PermissionDescriptionActivity.requestPermission(TranslationServiceDescriptionActivity.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, so the screen closes as soon as the permission is held,
        // whichever path granted it.
        if (TranslationService.hasPermission()) { // permission has been granted.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        // inResultCode is not consulted, so any return from this request starts the service and
        // closes the screen.
        if (inRequestCode == TranslationService.OVERLAY_PERMISSION) {
            TranslationService.startService(this);
            finish();
        }
    }

    //--- Permission management --------------------------------------------------------------------

    /** @return true if it is allowed asking for the permission to display translations. */
    static public boolean getAllowsAskingForPermission() {
        // Returns true when the key has never been stored.
        return AppSettings.getBoolean(ALLOWS_ASKING_FOR_PERMISSION, true);
    }

    /** Stores whether it is allowed asking for the permission to display translations. */
    static public void setAllowsAskingForPermission(boolean inAllowed) {
        AppSettings.setBoolean(ALLOWS_ASKING_FOR_PERMISSION, inAllowed);
    }

    /** Starts the request for the permission. */
    static public void requestPermission(Context inContext) {
        // Opens this screen with no extras.
        Intent theIntent = new Intent(inContext, TranslationServiceDescriptionActivity.class);
        inContext.startActivity(theIntent);
    }

}
