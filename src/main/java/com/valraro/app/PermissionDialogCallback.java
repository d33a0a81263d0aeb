package com.valraro.app;

/** Callback fired with the outcome of {@link AppConfig#checkPermission}. */
public interface PermissionDialogCallback extends ResultCallback {
    /**
     * Called once per shown dialog; also called with true when no dialog is shown.
     */
    void onResult(boolean granted);
}
