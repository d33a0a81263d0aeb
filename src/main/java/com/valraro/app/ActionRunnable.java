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
     * Selects the branch in run(): 0 to 16 each have their own case, and any other value takes the
     * last branch.
     */
    public final int kind;
    public final Object target;

    /**
     * The target must have the type that the kind's case casts to, or run() throws
     * ClassCastException.
     */
    public ActionRunnable(int classAcceptOrder, Object intentAcceptParams) {
        this.kind = classAcceptOrder;
        this.target = intentAcceptParams;
    }

    /**
     * Kinds 0 to 4 return from the first switch, and every other kind falls through to the second.
     */
    @Override
    public final void run() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
            {
                CourierLocationService courierLocationService = (CourierLocationService) obj;
                boolean running = CourierLocationService.tracking;
                // A session that ended (stop, denial) ends the loop instead of re-posting forever.
                if (!running) return;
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
