/*
 * Runs one of two actions chosen by kind: kind 0 clears the shared UpdateManager.dialogShowing
 * flag, and any other kind only reads a static field and changes nothing.
 */
package com.valraro.app;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class FlagResetTask implements Runnable {

    public final int kind;

    public FlagResetTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only exactly zero resets the flag; every other value, negative ones included, goes to
        // the else branch.
        if (kind == 0) {
            UpdateManager.dialogShowing = false;
        } else {
            // Simple lecture du champ statique, sans autre effet.
            int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
        }
    }
}
