/*
 * Runnable whose constructor fixes one of two modes. Mode 0 forwards plugin, number, string and
 * call to ValraroShellPlugin.completeCall. Mode 1 works from a ProgressDialogViews: it hands a
 * cleanup task to the guard, then calls upload when the network is connected and otherwise hands a
 * reschedule task to the guard; on l2.a_2 it calls B on the object in updateButton with the next
 * attempt number. The reset runnable runs last in mode 1 on every path.
 */
package com.valraro.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.getcapacitor.PluginCall;

import java.util.Objects;

/**
 * Either completes a plugin call, or runs an upload attempt that only goes
 * ahead when the device reports an active network connection.
 */
public final class RetryTask implements Runnable {
    /**
     * Selects the branch in run(); the Object fields are cast back differently in each mode, so
     * they have no meaning apart from it.
     */
    public final int mode;
    public final Object source;
    public final int number;
    public final Object target;
    public final Object pending;

    public RetryTask(ValraroShellPlugin source, int number, String target, PluginCall pending) {
        this.mode = 0;
        this.source = source;
        this.number = number;
        this.target = target;
        this.pending = pending;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ValraroShellPlugin.completeCall(
                        (ValraroShellPlugin) source,
                        number,
                        (String) target,
                        (PluginCall) pending
                );
                return;
            default:
                ProgressDialogViews views = (ProgressDialogViews) source;
                d2.j_2 listener = (d2.j_2) target;
                int attempt = number;
                Runnable reset = (Runnable) pending;
                l2.c_2 guard = (l2.c_2) views.guard;
                try {
                    k2.d_2 store = (k2.d_2) views.store;
                    Objects.requireNonNull(store);
                    b2.b_2 cleanup = new b2.b_2(8, store);
                    ((k2.h) guard).f(cleanup);
                    ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) views.context)
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when there is no default network; both
                    // null and not connected lead to the reschedule branch.
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        views.upload(listener, attempt);
                        return;
                    }
                    j2.d_2 reschedule = new j2.d_2(views, listener, attempt);
                    ((k2.h) guard).f(reschedule);
                } catch (l2.a_2 e) {
                    androidx.emoji2.text.t_2 scheduler = (androidx.emoji2.text.t_2) views.updateButton;
                    // The attempt number is passed on plus one, so each retry carries a higher
                    // count.
                    scheduler.B(listener, attempt + 1, false);
                } finally {
                    // Runs after the upload return, the reschedule, and the caught exception
                    // alike, because finally runs even on return.
                    reset.run();
                }
                return;
        }
    }

    public RetryTask(ProgressDialogViews source, d2.j_2 target, int number, Runnable pending) {
        this.mode = 1;
        this.source = source;
        this.target = target;
        this.number = number;
        this.pending = pending;
    }
}
