package com.pelveto.pelveto.tools;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.pelveto.pelveto.R;

/**
 * Shows texts to the user from any thread. The screen in front registers the single instance and
 * sets its view; a message then arrives there as a broadcast and is shown as a Toast, an alert as
 * a dialog on the view's context. With no view set both are shown as a Toast.
 */
public class MessageBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.pelveto.pelveto.tools.SHOW_MESSAGE";
    public static final String ACTION_ALERT = "com.pelveto.pelveto.tools.SHOW_ALERT";
    private static final String EXTRA_TEXT = "text";

    private static final MessageBroadcastReceiver instance = new MessageBroadcastReceiver();
    private static volatile View view = null;

    public static MessageBroadcastReceiver getInstance() {
        return instance;
    }

    public static IntentFilter getFilter() {
        IntentFilter theFilter = new IntentFilter(ACTION_MESSAGE);
        theFilter.addAction(ACTION_ALERT);
        return theFilter;
    }

    /** The view of the screen in front, null when it leaves. */
    public static void setView(View inView) {
        view = inView;
    }

    public static void showMessage(Context inContext, String inText) {
        show(inContext, ACTION_MESSAGE, inText);
    }

    public static void showAlert(Context inContext, String inText) {
        show(inContext, ACTION_ALERT, inText);
    }

    private static void show(Context inContext, String inAction, final String inText) {
        final Context theContext = inContext.getApplicationContext();
        if (view != null) {
            Intent theIntent = new Intent(inAction);
            theIntent.setPackage(theContext.getPackageName());
            theIntent.putExtra(EXTRA_TEXT, inText);
            theContext.sendBroadcast(theIntent);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(theContext, inText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onReceive(Context inContext, Intent inIntent) {
        String theText = inIntent.getStringExtra(EXTRA_TEXT);
        View theView = view;
        if (theView == null) {
            Toast.makeText(inContext, theText, Toast.LENGTH_LONG).show();
        } else if (ACTION_ALERT.equals(inIntent.getAction())) {
            new AlertDialog.Builder(theView.getContext())
                    .setMessage(theText)
                    .setPositiveButton(R.string.string_ok, null)
                    .show();
        } else {
            Toast.makeText(theView.getContext(), theText, Toast.LENGTH_LONG).show();
        }
    }
}
