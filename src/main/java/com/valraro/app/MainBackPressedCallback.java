/*
 * Handles back presses in a fixed order. It goes back in WebView history when that is possible,
 * and otherwise asks the page through a script and lets BackPressResultCallback decide. It
 * finishes the activity directly when there is no bridge or no WebView.
 */
package com.valraro.app;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

/**
 * Routes Android system back through WebView history before allowing the activity to finish.
 */
public final class MainBackPressedCallback extends OnBackPressedCallback {

    public final MainActivity activity;

    public MainBackPressedCallback(MainActivity activity) {
        // Passing true enables the callback at once, so it intercepts back presses from the moment
        // it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = null;

        if (activity.getBridge() != null) {
            webView = activity.getBridge().getWebView();
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (webView != null) {
            // Let the page cancel a 'valraro:back' event; the activity finishes unless it does.
            String script = "(function(){try{var e=new Event('valraro:back',{cancelable:true});"
                    + "return window.dispatchEvent(e)?'pass':'handled'}catch(x){return 'pass'}})()";

            webView.evaluateJavascript(script, new BackPressResultCallback(this));
        } else {
            activity.finish();
        }
    }
}
