/* Stand-in for androidx.webkit (an AAR, not on a Maven class path): the members the app calls. */
package androidx.webkit;

public final class WebViewFeature {
    public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";
    public static final String WEB_AUTHENTICATION = "WEB_AUTHENTICATION";

    private WebViewFeature() {}

    /** The stand-in WebView supports the features the stand-ins implement. */
    public static boolean isFeatureSupported(String feature) {
        return DOCUMENT_START_SCRIPT.equals(feature) || WEB_AUTHENTICATION.equals(feature);
    }
}
