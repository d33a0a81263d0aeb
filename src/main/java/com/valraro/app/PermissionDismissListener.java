package com.valraro.app;

import android.content.DialogInterface;

/** Reports false when the dialog is dismissed without a button having settled it. */
public final class PermissionDismissListener implements DialogInterface.OnDismissListener {
    public final boolean[] settled;
    public final PermissionDialogCallback callback;

    public PermissionDismissListener(boolean[] settled, PermissionDialogCallback callback) {
        this.settled = settled;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Buttons set settled first, so only a dismissal with no button pressed reports false
        // here.
        if (!this.settled[0]) {
            this.callback.onResult(false);
        }
    }
}
