/*
 * Marks the dialog as handled through a flag array it shares with the dismiss listener. It then
 * tries to start the stored intent and passes the outcome to the result handler. The flag is set
 * before the launch attempt, so a launch that throws is reported here as false rather than by the
 * dismiss listener.
 */
package com.valraro.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Starts the given intent from a dialog button and reports whether it could be launched.
 * It sets the shared flag so the dismiss listener does not also report false.
 */
public final class PermissionGrantListener implements DialogInterface.OnClickListener {

    public final ShellResultListener resultHandler;
    /**
     * One-element array so this listener and the dismiss listener can share a mutable flag; index
     * 0 is the only slot used.
     */
    public final boolean[] settled;
    public final Activity activity;
    public final Intent intent;

    public PermissionGrantListener(boolean[] settled, Activity activity, Intent intent, ShellResultListener resultHandler) {
        this.settled = settled;
        this.activity = activity;
        this.intent = intent;
        this.resultHandler = resultHandler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        settled[0] = true;
        boolean started = false;

        try {
            activity.startActivity(intent);
            // Reached only when startActivity returns normally; an intent with no matching
            // activity throws and leaves started false.
            started = true;
        } catch (Exception e) {
            // Reported below as not started.
        }

        resultHandler.onResult(started);
    }
}
