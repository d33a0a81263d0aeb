/*
 * Immutable pairing of a contract and a callback, stored per key in the registry's launcher map.
 * The constructor checks both arguments with NullCheck before assigning them.
 */
package activityresult;

import contract.ActivityResultContract;

import util.NullCheck;

public final class LauncherEntry {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public LauncherEntry(ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        NullCheck.checkNotNull("callback", activityResultCallback);
        NullCheck.checkNotNull("contract", activityResultContract);
        this.callback = activityResultCallback;
        this.contract = activityResultContract;
    }
}
