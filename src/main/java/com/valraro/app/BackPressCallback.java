package com.valraro.app;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

/** Routes Back into the bridge WebView's history, otherwise finishes the activity. */
public final class BackPressCallback extends OnBackPressedCallback {

    public final com.valraro.app.MainActivity activity;

    public BackPressCallback(com.valraro.app.MainActivity activityBackPressCallback) {
        super(true); // start enabled
        this.activity = activityBackPressCallback;
    }

    @Override
    public final void handleOnBackPressed() {
        com.valraro.app.MainActivity a = activity;
        WebView bridgeWeb = (a.getBridge() != null) ? a.getBridge().getWebView() : null;
        WebView webView = bridgeWeb;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        a.finish();
    }
}
