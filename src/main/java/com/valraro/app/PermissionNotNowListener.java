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
public final class PermissionNotNowListener implements DialogInterface.OnClickListener {

    public final int which;
    public final boolean[] flags;
    public final Object target;

    public PermissionNotNowListener(boolean[] flags, Object target, int which) {
        this.which = which;
        this.flags = flags;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog's which parameter is ignored; this.which was fixed when the listener was
        // built.
        switch (this.which) {
            case 0:
                ResultCallback callback = (ResultCallback) this.target;
                flags[0] = true;
                callback.onResult(false);
                return;
            case 1:
                ResultCallback callback2 = (ResultCallback) this.target;
                flags[0] = true;
                callback2.onResult(true);
                return;
            default:
                ShellResultListener listener = (ShellResultListener) this.target;
                flags[0] = true;
                listener.onResult(false);
                return;
        }
    }
}
