/*
 * Runs one of several deferred actions as a Runnable, picked by the selector, and casts the four
 * stored objects to what that action needs. The same class serves splash animation, bridge plugin
 * dispatch, system-bar updates, an HTML print relay and, in the default case, starting a print
 * from a web view.
 */
package com.capacitorjs.plugins.splashscreen;

import android.animation.Animator;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.plugin.SystemBars;
import com.valraro.app.ValraroShellPlugin;
import com.valraro.app.PrintPageClient;

import ui.HostActivity;

public final class c_2 implements Runnable {
    public final int i;
    public final Object j;
    public final Object k;
    public final Object l;
    public final Object m;

    public c_2(Object object, Object object2, Object object3, Object object4, int i) {
        this.i = i;
        this.j = object;
        this.k = object2;
        this.l = object3;
        this.m = object4;
    }

    @Override
    public final void run() {
        // Argument layout differs by case: case 3 takes the call third and a string fourth, while
        // cases 1 and 2 take the call last.
        switch (this.i) {
            case 0:
                SplashScreen.e((SplashScreen) this.j, (HostActivity) this.k, (SplashScreenSettings) this.l, (Animator.AnimatorListener) this.m);
                break;
            case 1:
                Bridge.a((Bridge) this.j, (PluginHandle) this.k, (String) this.l, (PluginCall) this.m);
                break;
            case 2:
                SystemBars.e((SystemBars) this.j, (String) this.k, (String) this.l, (PluginCall) this.m);
                break;
            case 3:
                ValraroShellPlugin.relayPrintHtml((ValraroShellPlugin) this.j, (String) this.k, (PluginCall) this.l, (String) this.m);
                break;
            default:
                // The default case does its work inline: it starts printing through the client's
                // plugin and then answers the plugin call itself.
                PrintPageClient printPageClient = (PrintPageClient) this.j;
                WebView webView = (WebView) this.k;
                String str = (String) this.l;
                PluginCall pluginCall = (PluginCall) this.m;
                // Any exception thrown inside the try, whether from relayStartPrint or from
                // resolve, is caught and turned into a reject with the fixed print_unavailable
                // code, so nothing propagates out of run.
                try {
                    ValraroShellPlugin.relayStartPrint(printPageClient.plugin, webView, str);
                    pluginCall.resolve();
                    return;
                } catch (Exception e) {
                    pluginCall.reject("print_unavailable");
                    return;
                }
        }
    }
}
