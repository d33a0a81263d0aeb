/*
 * Runs the update download flow and the permission rationale dialog from one Runnable whose kind
 * selects the branch. Kind 1 changes dialog views, so it must run on the thread that owns them. It
 * then queues kind 0 on UpdateManager.executor. Kind 0 does the blocking file and network work and
 * hands every outcome back through UpdateManager.mainHandler. Kind 2 builds and shows a dialog and
 * is created through the four-argument constructor.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Three workers sharing one Runnable:
 *   0. downloads and checks the update APK, then hands it to the dialog step
 *   1. switches the update dialog to its downloading state and starts kind 0
 *   2. shows the permission rationale dialog
 */
public final class UpdateWorker implements Runnable {

    /**
     * Picks the branch in run(); any value other than 0 and 1 takes the permission dialog path.
     */
    public final int kind;
    public final Activity activity;
    // kinds 0/1: the UpdateInfo; kind 2: the permission name
    public final Object subject;
    // kind 0: the ProgressDialogViews; kind 1: a one-element ProgressDialogViews[]; kind 2: the PermissionDialogCallback
    public final Object target;
    // kinds 0/1: passed on to the dialog step; kind 2: the permission is blocked
    public final boolean flag;

    /**
     * Used for kinds 0 and 1. views is typed Object because kind 1 expects a one-element
     * ProgressDialogViews array, while kind 0 expects the views themselves.
     */
    public UpdateWorker(Activity activity, UpdateInfo info, Object views, boolean force, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.subject = info;
        this.target = views;
        this.flag = force;
    }
    @Override
    public final void run() {
        final int kind = this.kind;
        switch (kind) {
            case 0: {
                final UpdateInfo info = (UpdateInfo) subject;
                final ProgressDialogViews views = (ProgressDialogViews) target;

                // Every attempt uses the same fixed path under the cache directory, so each
                // download replaces the previous file.
                File apk = new File(new File(activity.getCacheDir(), "updates"), "valraro-update.apk");
                String error = null;
                try {
                    File dir = apk.getParentFile();
                    if (dir != null && !dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("no_dir");
                    }
                    // A leftover file from an earlier attempt is removed first; if it cannot be
                    // deleted, the attempt fails as a "download" error.
                    if (apk.exists() && !apk.delete()) {
                        throw new IllegalStateException("stale_file");
                    }
                    UpdateManager.downloadApk(info, apk, new DownloadProgress(views, info));
                    // Posted once the download returns but before verification, so it runs even
                    // when the signature check then fails.
                    UpdateManager.mainHandler.post(new UiDispatchTask(views, 0, 1));
                    UpdateManager.verifyApk(activity, apk);
                } catch (SecurityException e) {
                    apk.delete();
                    error = "signature";
                } catch (Exception e) {
                    apk.delete();
                    error = "download";
                }
                // Posted on every path; error stays null on success, and the file, the flag and
                // the views travel with it.
                UpdateManager.mainHandler.post(
                        new com.capacitorjs.plugins.splashscreen.DownloadResultTask(activity, error, views, flag, apk, 1));
                return;
            }
            case 1: {
                final UpdateInfo info = (UpdateInfo) subject;
                // Unwraps the single element of the array passed as target.
                final ProgressDialogViews views = ((ProgressDialogViews[]) target)[0];

                // Lock the dialog, hide its buttons and show an indeterminate progress state.
                Dialog dialog = views.dialog;
                dialog.setCancelable(false);

                dialog.setCanceledOnTouchOutside(false);
                views.updateButton.setVisibility(View.GONE);
                views.laterButton.setVisibility(View.GONE);
                ProgressBar progress = views.progressView;
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(true);
                TextView message = views.status;
                message.setVisibility(View.VISIBLE);
                message.setText(UpdateManager.localized(
                        "جارٍ تنزيل التحديث…",
                        "Téléchargement…",
                        "Downloading update…"));
                // The blocking download goes to the executor with the same info, views and flag,
                // now as kind 0.
                UpdateManager.executor.execute(new UpdateWorker(activity, info, views, flag, 0));
                return;
            }
            default: {
                final String permission = (String) subject;
                final PermissionDialogCallback callback = (PermissionDialogCallback) target;
                final boolean blocked = flag;
                // One-element array shared by every listener built below, giving them a single
                // mutable flag.
                boolean[] finished = {false};

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.ValraroDialog);
                int icon;
                // All three switches key on the same permission name. Any name other than camera,
                // notifications or location falls through to the bluetooth resources.
                switch (permission) {
                    case "camera":
                        icon = R.drawable.ic_perm_camera;
                        break;
                    case "notifications":
                        icon = R.drawable.ic_perm_notifications;
                        break;
                    case "location":
                        icon = R.drawable.ic_perm_location;
                        break;
                    default:
                        icon = R.drawable.ic_perm_bluetooth;
                        break;
                }
                dialogBuilder.setIcon(icon);
                int title;
                switch (permission) {
                    case "camera":
                        title = R.string.perm_camera_title;
                        break;
                    case "notifications":
                        title = R.string.perm_notifications_title;
                        break;
                    case "location":
                        title = R.string.perm_location_title;
                        break;
                    default:
                        title = R.string.perm_bluetooth_title;
                        break;
                }
                dialogBuilder.setTitle(title);
                int body;
                switch (permission) {
                    case "camera":
                        body = R.string.perm_camera_body;
                        break;
                    case "notifications":
                        body = R.string.perm_notifications_body;
                        break;
                    case "location":
                        body = R.string.perm_location_body;
                        break;
                    default:
                        body = R.string.perm_bluetooth_body;
                        break;
                }
                // When blocked, the blocked notice follows the body after a blank line, giving the
                // body text, two newlines, then the notice.
                dialogBuilder.setMessage(activity.getString(body)
                    + (blocked ? "\n\n" + activity.getString(R.string.perm_blocked) : ""));
                dialogBuilder.setNegativeButton(R.string.perm_not_now, new PermissionButtonListener(finished, callback, 0));
                dialogBuilder.setOnDismissListener(new PermissionCancelListener(finished, callback, 1));
                // A blocked permission gets the open-settings label with OpenAppSettingsListener.
                // Otherwise it gets the continue label with a kind-1 PermissionButtonListener. The
                // not-now action always uses kind 0.
                if (blocked) {
                    dialogBuilder.setPositiveButton(R.string.perm_open_settings, new OpenAppSettingsListener(finished, activity, callback));
                } else {
                    dialogBuilder.setPositiveButton(R.string.perm_continue, new PermissionButtonListener(finished, callback, 1));
                }
                dialogBuilder.create().show();
            }
        }
    }

    /**
     * Always builds kind 2. The String parameter is stored as subject and read back in run() as
     * the permission name.
     */
    public UpdateWorker(Activity activity, String permission, boolean blocked, PermissionDialogCallback callback) {
        this.kind = 2;
        this.activity = activity;
        this.subject = permission;
        this.flag = blocked;
        this.target = callback;
    }
}
