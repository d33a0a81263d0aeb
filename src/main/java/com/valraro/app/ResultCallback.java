/*
 * Single-method callback that the permission dialog listeners use to deliver their final boolean.
 */
package com.valraro.app;

/**
 * Receives a final allow/deny result.
 */
public interface ResultCallback {
    void onResult(boolean granted);
}
