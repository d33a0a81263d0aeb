/*
 * Holds the update sheet's dialog and views (R.layout.valraro_update_sheet), so the sheet, the
 * download worker, the progress task and the downloaded screen all reach the same views. onLater
 * runs when Later closes the sheet.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** One holder of the update sheet's views. */
public final class ProgressDialogViews {
    public final Activity activity;
    public final Dialog dialog;
    public final Runnable onLater;
    /** Coloured strip and title block, hidden on the downloaded screen. */
    public final View accent;
    public final LinearLayout header;
    public final ProgressBar progressView;
    public final TextView status;
    /** The install steps shown once the APK is downloaded and checked. */
    public final LinearLayout guide;
    public final Button updateButton;
    public final Button installButton;
    public final Button laterButton;

    public ProgressDialogViews(Activity activity, Dialog dialog, View view, Runnable onLater) {
        this.activity = activity;
        this.dialog = dialog;
        this.onLater = onLater;
        this.accent = view.findViewById(R.id.update_accent);
        this.header = view.findViewById(R.id.update_header);
        this.progressView = view.findViewById(R.id.update_progress);
        this.status = view.findViewById(R.id.update_status);
        this.guide = view.findViewById(R.id.update_guide);
        this.updateButton = view.findViewById(R.id.update_now);
        this.installButton = view.findViewById(R.id.update_install);
        this.laterButton = view.findViewById(R.id.update_later);
    }

    /** Density-independent pixels to pixels, rounded: 14 gives 42 at density 3. */
    public int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Later: closes the sheet and runs onLater. */
    public void later() {
        dialog.dismiss();
        onLater.run();
    }
}
