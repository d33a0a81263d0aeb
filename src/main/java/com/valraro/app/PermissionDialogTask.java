/*
 * Builds and shows the dialog that precedes a permission request, picking icon, title and body by
 * permission name. A one-element settled array is shared by every listener it creates: a button
 * sets it and reports a result, and the dismiss listener reports false only when no button set it,
 * so the callback hears once per dialog. When the permission is blocked, the positive button opens
 * system settings and reports false instead of continuing with true.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the pre-permission dialog for one permission. Its buttons and its dismissal
 * report the outcome to the callback once.
 */
public final class PermissionDialogTask implements Runnable {
    public final Activity activity;
    public final String permission;
    public final boolean isBlocked;
    public final PermissionDialogCallback callback;

    public PermissionDialogTask(Activity activity, String permission, boolean isBlocked, PermissionDialogCallback callback) {
        this.activity = activity;
        this.permission = permission;
        this.isBlocked = isBlocked;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // An array rather than a local boolean so the listener objects can still write to it after
        // run() has returned.
        final boolean[] settled = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.ValraroDialog);
        // Bluetooth resources are the default for "bluetooth" and for any unmatched name; the
        // three switches must list the same names or icon, title and body will disagree. A null
        // permission throws NullPointerException at the first switch.
        int iconRes = R.drawable.ic_perm_bluetooth;
        switch (permission) {
            case "camera":
                iconRes = R.drawable.ic_perm_camera;
                break;
            case "notifications":
                iconRes = R.drawable.ic_perm_notifications;
                break;
            case "location":
                iconRes = R.drawable.ic_perm_location;
                break;
        }
        builder.setIcon(iconRes);
        int titleRes = R.string.perm_bluetooth_title;
        switch (permission) {
            case "camera":
                titleRes = R.string.perm_camera_title;
                break;
            case "notifications":
                titleRes = R.string.perm_notifications_title;
                break;
            case "location":
                titleRes = R.string.perm_location_title;
                break;
        }
        builder.setTitle(titleRes);
        StringBuilder sb = new StringBuilder();
        int bodyRes = R.string.perm_bluetooth_body;
        switch (permission) {
            case "camera":
                bodyRes = R.string.perm_camera_body;
                break;
            case "notifications":
                bodyRes = R.string.perm_notifications_body;
                break;
            case "location":
                bodyRes = R.string.perm_location_body;
                break;
        }
        StringBuilder body = sb.append(this.activity.getString(bodyRes));
        // Stays empty unless blocked; for example "camera" with isBlocked true gives the camera
        // body, two newlines, then the blocked notice.
        String blockedNotice = "";
        if (this.isBlocked) {
            blockedNotice = "\n\n" + this.activity.getString(R.string.perm_blocked);
        }
        builder.setMessage(body.append(blockedNotice).toString());
        PermissionClickListener decline = new PermissionClickListener(settled, this.callback, 0);
        builder.setNegativeButton(R.string.perm_not_now, decline);
        builder.setOnDismissListener(new PermissionDismissListener(settled, this.callback));
        // Blocked: the positive button opens settings and reports false; otherwise Continue
        // reports true.
        if (this.isBlocked) {
            OpenSettingsClickListener settings = new OpenSettingsClickListener(settled, this.activity, this.callback);
            builder.setPositiveButton(R.string.perm_open_settings, settings);
        } else {
            PermissionClickListener allow = new PermissionClickListener(settled, this.callback, 1);
            builder.setPositiveButton(R.string.perm_continue, allow);
        }
        // show() returns at once; the outcome arrives later through the listeners.
        builder.create().show();
    }
}
