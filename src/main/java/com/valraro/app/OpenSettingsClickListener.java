/*
 * Positive-button handler for a blocked permission: it marks the dialog's shared settled flag,
 * tries to open this app's details page in system settings and then reports false to the callback
 * whether or not that screen opened.
 */
package com.valraro.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Opens the system app-info screen and reports false. */
public final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    public final boolean[] settled;
    public final Activity activity;
    public final PermissionDialogCallback callback;

    public OpenSettingsClickListener(boolean[] settled, Activity activity, PermissionDialogCallback callback) {
        this.settled = settled;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Set first so PermissionDismissListener, which shares this array, sees the dialog as
        // settled and reports nothing more.
        this.settled[0] = true;
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.activity.getPackageName()));
        // A failed launch is swallowed here; the false result below is still reported.
        try {
            this.activity.startActivity(intent);
        } catch (Exception ignored) {
        }
        this.callback.onResult(false);
    }
}
