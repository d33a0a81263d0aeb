/*
 * Click handler for the permission dialog's plain buttons; PermissionDialogTask builds it with
 * mode 0 for the Not now button and mode 1 for Continue, so each click reports one outcome.
 */
package com.valraro.app;

import android.content.DialogInterface;

/** Settles the dialog and reports the outcome: mode 0 reports false, any other mode true. */
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * One-element array shared with the dialog's other listeners, so a write here is seen by them.
     */
    public final boolean[] settled;
    public final PermissionDialogCallback callback;

    public PermissionClickListener(boolean[] settled, PermissionDialogCallback callback, int mode) {
        this.mode = mode;
        this.settled = settled;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both branches set settled before reporting, so the dismiss listener on the same array
        // stays silent after a click.
        switch (this.mode) {
            case 0:
                this.settled[0] = true;
                this.callback.onResult(false);
                return;
            default:
                this.settled[0] = true;
                this.callback.onResult(true);
                return;
        }
    }
}
