/*
 * The six-second startup task: once the page has had time to show, asks once for the
 * notification permission (Android 13 and later), through the app's explainer first.
 */
package com.valraro.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class StartupTask implements Runnable {
    public final MainActivity activity;

    public StartupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.isFinishing()
            || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            || activity.getSharedPreferences("valraro_permissions", Context.MODE_PRIVATE).getBoolean("notifications", false)) {
            return;
        }
        AppConfig.checkPermission(activity, "notifications", Manifest.permission.POST_NOTIFICATIONS, proceed -> {
            AppConfig.markPermissionRequested(activity, "notifications");
            if (proceed) activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        });
    }
}
