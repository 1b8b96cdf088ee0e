/*
 * Checks and requests external-storage permissions for an activity. The check reads the grant
 * state through the application context, so it needs no activity. The request path first asks the
 * platform whether a rationale should be shown. If so, it shows an OK/Cancel dialog and requests
 * the permissions only after OK is tapped; otherwise it requests them at once.
 */
package com.pelveto.pelveto.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pelveto.pelveto.PelvetoApplication;

public class Android6Permissions {


    public static boolean hasWRITE_EXTERNAL_STORAGE() {

        int permissionCheck = ContextCompat.checkSelfPermission(PelvetoApplication.getAppContext(),
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only PERMISSION_GRANTED counts as true; a denied result gives false.
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private static void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, Activity activityHost) {

        AlertDialog alertDialog = new AlertDialog.Builder(activityHost)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.show();
    }


    public static void requestWRITE_EXTERNAL_STORAGE(final Activity callingActivity) {

        // The platform returns true here when the user denied the permission earlier but can still
        // be asked, so the explanation comes before the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(callingActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessageOKCancel("You wont be able to download dictionaries without that permission",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks for read and write together under request code 5, which the
                            // activity's permission-result callback receives.
                            ActivityCompat.requestPermissions(callingActivity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                 Manifest.permission.READ_EXTERNAL_STORAGE},
                                    5);
                        }
                    },
                    callingActivity);
            // Returning leaves the request to the OK button, so tapping Cancel requests nothing.
            return;
        }

        ActivityCompat.requestPermissions(callingActivity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                             Manifest.permission.READ_EXTERNAL_STORAGE},
                5);
    }

}
