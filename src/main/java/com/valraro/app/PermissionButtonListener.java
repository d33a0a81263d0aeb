/*
 * Dialog button listener whose stored mode, not the clicked button index, picks both the result
 * and the callback type. Modes 0 and 1 cast the target to ResultCallback, and any other value
 * casts it to ShellResultListener. In every mode the shared flag is set before the callback runs,
 * so the dismiss that follows does not add a second false result.
 */
package com.valraro.app;

import android.content.DialogInterface;

/**
 * Handles a dialog button: modes 0 and 2 report false, mode 1 reports true.
 * The flag prevents the dismiss listener from also reporting a cancellation.
 */
public final class PermissionButtonListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final boolean[] settled;
    public final Object target;

    public PermissionButtonListener(boolean[] settled, Object target, int mode) {
        this.mode = mode;
        this.settled = settled;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's which parameter is ignored; this.mode was fixed when the listener was
        // built.
        switch (this.mode) {
            case 0:
                ResultCallback callback = (ResultCallback) this.target;
                settled[0] = true;
                callback.onResult(false);
                return;
            case 1:
                ResultCallback callback2 = (ResultCallback) this.target;
                settled[0] = true;
                callback2.onResult(true);
                return;
            default:
                ShellResultListener listener = (ShellResultListener) this.target;
                settled[0] = true;
                listener.onResult(false);
                return;
        }
    }
}
