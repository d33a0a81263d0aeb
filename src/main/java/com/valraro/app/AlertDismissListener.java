/*
 * Resets the shared static UpdateManager.dialogShowing flag to false whenever the dialog it
 * listens to is dismissed.
 */
package com.valraro.app;

import android.content.DialogInterface;

/** Clears the dialog-showing flag when the dialog closes. */
public final class AlertDismissListener implements DialogInterface.OnDismissListener {
    @Override public final void onDismiss(DialogInterface dialog) {
        UpdateManager.dialogShowing = false;
    }
}
