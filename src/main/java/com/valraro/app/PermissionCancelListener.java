/*
 * Reports false to the stored target when the dialog is dismissed, unless a button listener has
 * already set the shared flag at index 0. The mode picks how the untyped target is cast: 0 for a
 * ShellResultListener, any other value for a ResultCallback, so a mode that does not match the
 * target fails with ClassCastException on dismiss.
 */
package com.valraro.app;

import android.content.DialogInterface;

/**
 * Fallback for dialogs dismissed without choosing.
 * Reports false only when no button has already handled the dialog.
 */
public final class PermissionCancelListener implements DialogInterface.OnDismissListener {

    public final int mode;
    public final boolean[] settled;
    /**
     * Held as Object so one class serves both callback interfaces; its real type must agree with
     * mode.
     */
    public final Object target;

    public PermissionCancelListener(boolean[] settled, Object target, int mode) {
        this.mode = mode;
        this.settled = settled;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                ShellResultListener listener = (ShellResultListener) target;
                
                if (!settled[0]) {
                    listener.onResult(false);
                }
                return;
            default:
                ResultCallback callback = (ResultCallback) target;
                
                if (!settled[0]) {
                    callback.onResult(false);
                }
                return;
        }
    }
}
