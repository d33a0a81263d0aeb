package permission;

import android.app.Activity;

/** Permission state that the system keeps for the app. */
public final class PermissionStore {
    private PermissionStore() {}

    /** True while the system would still show its rationale, so the permission is not blocked. */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
