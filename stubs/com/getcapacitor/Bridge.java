/* Stand-in for the Capacitor Android bridge (not served as a jar here): a small working bridge. */
package com.getcapacitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Owns the WebView and the plugins. The page posts {pluginId, methodName, options, callbackId}
 * to window.androidBridge.postMessage; the answer goes back through window.Capacitor.fromNative.
 */
public class Bridge {
    public static final String LOCAL_URL = "https://localhost";
    static final int PERMISSION_REQUEST = 9000;
    static final int ACTIVITY_REQUEST = 9001;

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private Plugin pendingPlugin;
    private PluginCall pendingCall;
    private String pendingCallback;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageStarted(view);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : new ArrayList<>(webViewListeners)) listener.onPageLoaded(view);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serveAsset(request.getUrl().toString());
            }
        });
        for (Class<? extends Plugin> type : pluginClasses) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginId(plugin), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + type.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
        webView.loadUrl(LOCAL_URL + "/");
    }

    /** Serves the app's web files (assets/public) at https://localhost. */
    WebResourceResponse serveAsset(String url) {
        if (!url.startsWith(LOCAL_URL + "/")) return null;
        String path = url.substring(LOCAL_URL.length() + 1).replaceAll("[?#].*", "");
        if (path.isEmpty()) path = "index.html";
        // Only .js and .css get their own type; every other file, images and JSON included, is
        // sent as text/html, whereas Capacitor picks the type from the extension.
        String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : "text/html";
        try {
            return new WebResourceResponse(mime, "UTF-8", activity.getAssets().open("public/" + path));
        } catch (IOException e) {
            return null;
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    public List<String> getPluginIds() {
        return new ArrayList<>(plugins.keySet());
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    public void releaseCall(PluginCall call) {
        if (pendingCall == call) pendingCall = null;
    }

    String pluginId(Plugin plugin) {
        CapacitorPlugin info = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        return info != null && !info.name().isEmpty() ? info.name() : plugin.getClass().getSimpleName();
    }

    /** Entry point of the page's messages. */
    @JavascriptInterface
    public void postMessage(String message) {
        String callbackId = null;
        try {
            JSONObject json = new JSONObject(message);
            callbackId = json.optString("callbackId");
            PluginCall call = new PluginCall(this, callbackId, json.optJSONObject("options"));
            Plugin plugin = plugins.get(json.optString("pluginId"));
            Method method = plugin == null ? null : find(plugin, json.optString("methodName"), PluginMethod.class);
            if (method == null) {
                call.reject("not_implemented");
                return;
            }
            method.invoke(plugin, call);
        } catch (Exception e) {
            new PluginCall(this, callbackId, null).reject(String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
    }

    void answer(String callbackId, boolean success, JSObject data) {
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("success", success);
        message.put(success ? "data" : "error", data);
        evaluate("window.Capacitor.fromNative(" + message + ")");
    }

    void triggerEvent(String pluginId, String eventName, JSObject data) {
        evaluate("window.Capacitor.triggerEvent(" + JSONObject.quote(pluginId) + ", "
                + JSONObject.quote(eventName) + ", " + (data == null ? "{}" : data.toString()) + ")");
    }

    private void evaluate(String script) {
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        hold(plugin, call, callbackName);
        activity.requestPermissions(permissions, PERMISSION_REQUEST);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        hold(plugin, call, callbackName);
        activity.startActivityForResult(intent, ACTIVITY_REQUEST);
    }

    private void hold(Plugin plugin, PluginCall call, String callbackName) {
        pendingPlugin = plugin;
        pendingCall = call;
        pendingCallback = callbackName;
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    void onRequestPermissionsResult(int requestCode) {
        if (requestCode == PERMISSION_REQUEST) runPending(PermissionCallback.class, null);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST) runPending(ActivityCallback.class, new ActivityResult(resultCode, data));
    }

    private void runPending(Class<? extends Annotation> kind, ActivityResult result) {
        Plugin plugin = pendingPlugin;
        if (plugin == null) return;
        Method method = find(plugin, pendingCallback, kind);
        PluginCall call = pendingCall;
        pendingPlugin = null;
        if (method == null) return;
        try {
            if (result == null) method.invoke(plugin, call);
            else method.invoke(plugin, call, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pendingCallback, e);
        }
    }

    private static Method find(Plugin plugin, String name, Class<? extends Annotation> kind) {
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(kind)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
