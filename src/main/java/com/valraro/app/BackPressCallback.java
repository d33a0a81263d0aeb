/*
 * Handles Back for MainActivity by stepping the bridge's WebView back through its own page history
 * while an earlier page exists; only a missing bridge, a missing WebView or an empty history lets
 * the activity finish.
 */
package com.valraro.app;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

/** Routes Back into the bridge WebView's history, otherwise finishes the activity. */
public final class BackPressCallback extends OnBackPressedCallback {

    public final com.valraro.app.MainActivity activity;

    public BackPressCallback(com.valraro.app.MainActivity activity) {
        super(true); // start enabled
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        // getBridge() is called twice here; a null bridge leaves webView null, which falls through
        // to finish().
        WebView webView = (activity.getBridge() != null) ? activity.getBridge().getWebView() : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        activity.finish();
    }
}
