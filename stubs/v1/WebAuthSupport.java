/* Stand-in for androidx.webkit's web-authentication switch (an AAR, not on a Maven class path). */
package v1;

import android.webkit.WebSettings;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebAuthSupport {
    private static final Set<WebSettings> enabled = Collections.newSetFromMap(new WeakHashMap<>());

    private WebAuthSupport() {}

    /** Lets the pages of these settings' WebView use web authentication, as the app's own. */
    public static void enable(WebSettings settings) {
        enabled.add(settings);
    }

    public static boolean isEnabled(WebSettings settings) {
        return enabled.contains(settings);
    }
}
