package com.valraro.app;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;








/** Runs one of several posted actions on its target, chosen by kind. */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 has its own case, and any other value takes the default
     * branch, which does nothing.
     */
    public final int kind;
    public final Object target;

    /**
     * The target must have the type that the kind's case casts to, or run() throws
     * ClassCastException.
     */
    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 sends the courier's location and re-posts itself; every other kind returns at once.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
            {
                CourierLocationService courierLocationService = (CourierLocationService) target;
                // A session that ended (stop, denial) ends the loop instead of re-posting forever.
                if (!CourierLocationService.tracking) return;
                // If sending throws, the re-post below is skipped and the repeating loop stops.
                courierLocationService.sendCurrentLocation();
                // Re-posts this same runnable, so the send repeats every intervalSeconds; 30 gives
                // a 30000 ms delay, and the cast to long before multiplying keeps it from
                // overflowing int.
                courierLocationService.mainHandler.postDelayed(this, ((long) courierLocationService.intervalSeconds) * 1000);
                return;
            }
            default:
                return;
        }
    }
}
