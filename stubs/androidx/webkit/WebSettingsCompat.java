/* Stand-in for androidx.webkit (an AAR, not on a Maven class path): the members the app calls. */
package androidx.webkit;

import android.webkit.WebSettings;

import java.util.Map;
import java.util.WeakHashMap;

public final class WebSettingsCompat {
    public static final int WEB_AUTHENTICATION_SUPPORT_NONE = 0;
    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private static final Map<WebSettings, Integer> webAuthenticationSupport = new WeakHashMap<>();

    private WebSettingsCompat() {}

    /** Sets how far the pages of these settings' WebView may use web authentication. */
    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        webAuthenticationSupport.put(settings, support);
    }

    public static int getWebAuthenticationSupport(WebSettings settings) {
        return webAuthenticationSupport.getOrDefault(settings, WEB_AUTHENTICATION_SUPPORT_NONE);
    }
}
