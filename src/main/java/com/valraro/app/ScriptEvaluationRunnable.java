/*
 * Bundles a WebView, a string and a mode into a Runnable, so the WebView call can be posted and
 * run later rather than when the object is built.
 */
package com.valraro.app;

import android.webkit.WebView;

/**
 * Runs a WebView action: mode 0 loads the string as a URL, any other mode hands the WebView
 * and the string to the shell plugin.
 */
public final class ScriptEvaluationRunnable implements Runnable {
    public final WebView webView;
    public final String urlOrScript;
    public final int mode;

    public ScriptEvaluationRunnable(WebView webView, String urlOrScript, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.urlOrScript = urlOrScript;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                webView.loadUrl(urlOrScript);
                return;
            default:
                // The string is passed through unchanged as the plugin's second argument; in this
                // branch it is not loaded as a URL.
                ValraroShellPlugin.publishSafeAreaScript(this.webView, this.urlOrScript);
                return;
        }
    }
}
