/* Stand-in for androidx.webkit (an AAR, not on a Maven class path): the members the app calls. */
package androidx.webkit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Set;

public final class WebViewCompat {
    private WebViewCompat() {}

    /** Runs the script as each page of one of the origins starts, before the page's own scripts. */
    public static void addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        WebViewClient inner = webView.getWebViewClient();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                if (allowedOriginRules.contains(uri.getScheme() + "://" + uri.getHost())) view.evaluateJavascript(script, null);
                inner.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                inner.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return inner.shouldInterceptRequest(view, request);
            }
        });
    }
}
