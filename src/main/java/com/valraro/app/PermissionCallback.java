/*
 * Single-method callback for the answer to a runtime permission request.
 */
package com.valraro.app;

/** Receives whether the permission was granted. */
public interface PermissionCallback {
    void onPermissionResult(boolean granted);
}
