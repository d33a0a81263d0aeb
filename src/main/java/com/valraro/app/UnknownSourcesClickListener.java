/*
 * Resets the stored lastCheck value to zero, then sends the user to the system screen controlling
 * whether this app may install other apps.
 */
package com.valraro.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** "Open Settings": reset `lastCheck`, then open the unknown-sources settings screen. */
public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public UnknownSourcesClickListener(Activity activity) { this.activity = activity; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        // apply() queues the preference write asynchronously before the settings activity starts;
        // the package URI narrows the screen to this app.
        activity.getSharedPreferences("valraro_updater", Context.MODE_PRIVATE).edit().putLong("lastCheck", 0L).apply();
        activity.startActivity(new Intent(
            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
    }
}
