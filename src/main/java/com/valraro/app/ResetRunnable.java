/*
 * For kind 0, sets the static UpdateManager.dialogShowing flag back to false when run; the kind is
 * fixed at construction.
 */
package com.valraro.app;


/** Kind 0 resets dialogShowing; any other kind does nothing. */
public final class ResetRunnable implements Runnable {
    public final int kind;
    public ResetRunnable(int kind) { this.kind = kind; }
    @Override
    public final void run() {
        if (this.kind == 0) UpdateManager.dialogShowing = false;
    }
}
