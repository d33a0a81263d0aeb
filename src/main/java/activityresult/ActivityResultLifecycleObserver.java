/*
 * Ties a launcher key to its owner's lifecycle inside an ActivityResultRegistry. On start it puts
 * a LauncherEntry into the registry's launcher map. It then delivers any waiting result, first
 * from the pending-results map and then from the saved-state bundle. On stop it removes only the
 * live launcher entry, and on destroy it unregisters the key entirely.
 */
package activityresult;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.LinkedHashMap;
import java.util.Map;

import bundle.BundleReader;
import contract.ActivityResultContract;

public final class ActivityResultLifecycleObserver implements LifecycleEventObserver {
    public final ActivityResultRegistry registry;

    public final String key;

    public final ActivityResultCallback callback;

    public final ActivityResultContract contract;

    public ActivityResultLifecycleObserver(ActivityResultRegistry registry, String key, ActivityResultCallback callback, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        ActivityResultRegistry registry = this.registry;
        Map launchers = registry.launchers;
        Lifecycle.Event onStart = Lifecycle.Event.ON_START;
        String key = this.key;
        if (onStart == event) {
            Bundle savedState = registry.savedState;
            LinkedHashMap pendingResults = registry.pendingResults;
            ActivityResultContract contract;
            ActivityResultCallback callback;
            // Re-added on every ON_START, so a stop-then-start cycle restores the entry that the
            // ON_STOP branch removed.
            launchers.put(key, new LauncherEntry(contract = this.contract, callback = this.callback));
            // The pending entry is removed before the callback runs, so each stored result is
            // delivered once.
            if (pendingResults.containsKey(key)) {
                Object pending = pendingResults.get(key);
                pendingResults.remove(key);
                callback.onActivityResult(pending);
            }
            // Saved-state results hold the raw code and Intent, so they pass through the
            // contract's parseResult before delivery; pending results are handed over exactly as
            // stored.
            ActivityResult result = (ActivityResult) BundleReader.readParcelable(savedState, key);
            if (result != null) {
                savedState.remove(key);
                int resultCode = result.resultCode;
                callback.onActivityResult(contract.parseResult(result.data, resultCode));
                return;
            }
            return;
        }
        if (Lifecycle.Event.ON_STOP == event) {
            // Only the live entry is dropped and the key stays registered, so the next ON_START
            // can add it back.
            launchers.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            registry.unregister(key);
        }
    }
}
