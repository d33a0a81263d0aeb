/*
 * UpdateCheckRunnable posts onResult to the main looper for kind 0 and calls it directly for any
 * other kind.
 */
package com.valraro.app;

/**
 * Receives the result of an update check: the parsed manifest, or `null`
 * and an error code.
 */
public interface ManifestCallback {
    void onResult(UpdateInfo info, String error);
}
