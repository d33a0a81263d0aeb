package com.valraro.app;

import android.webkit.WebView;

/** Opens the point of sale, which the site keeps ready for offline use, in the WebView. */
public final class OfflinePosTask implements Runnable {
    public final WebView webView;

    public OfflinePosTask(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void run() {
        webView.loadUrl("https://marketdesk.example/pos");
    }
}
