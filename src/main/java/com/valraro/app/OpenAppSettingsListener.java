/*
 * Button listener that marks the dialog as handled and sends the user to this app's details page
 * in system settings. It always reports false to the callback, since leaving for settings grants
 * nothing at the moment of the click.
 */
package com.valraro.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's system settings page and reports the permission as not granted.
 */
public final class OpenAppSettingsListener implements DialogInterface.OnClickListener {

    public final boolean[] settled;
    public final Activity activity;
    public final ResultCallback callback;

    public OpenAppSettingsListener(boolean[] settled, Activity activity, ResultCallback callback) {
        this.settled = settled;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set first so the dismiss listener stays silent even if opening settings throws.
        settled[0] = true;
        // Builds a package: URI from the running package name; for example, a package name x.y
        // gives package:x.y.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // Settings page unavailable; false is still reported below.
        }

        callback.onResult(false);
    }
}
