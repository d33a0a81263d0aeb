/*
 * Completes the back-press flow started in MainBackPressedCallback: once the WebView has run the
 * back script, the value it returns decides whether the owning activity finishes.
 */
package com.valraro.app;

import android.webkit.ValueCallback;

/**
 * Receives the web-side result of the custom Android back gesture.
 * The injected script returns a sentinel, and any other value means the page let the native default run.
 */
public final class BackPressResultCallback implements ValueCallback {
    public final MainBackPressedCallback owner;

    public BackPressResultCallback(MainBackPressedCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        String result = (String) value;

        // evaluateJavascript returns the value JSON-encoded, so the string handled arrives wrapped
        // in quotes; 'pass', null or any other value finishes the activity.
        if (!"\"handled\"".equals(result)) {
            owner.activity.finish();
        }
    }
}
