/* Stand-in for androidx.activity (an AAR, not on a Maven class path): the members the app calls. */
package androidx.activity;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Hands a back press to the newest enabled callback, else to the fallback. */
public class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final ArrayDeque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(Object owner, OnBackPressedCallback callback) {
        callbacks.push(callback);
    }

    public void onBackPressed() {
        for (Iterator<OnBackPressedCallback> it = callbacks.iterator(); it.hasNext(); ) {
            OnBackPressedCallback callback = it.next();
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
