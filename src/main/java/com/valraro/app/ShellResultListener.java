/*
 * Forwards a boolean outcome to one of three static ValraroShellPlugin relay methods chosen by
 * kind, passing along the stored call and plugin.
 */
package com.valraro.app;

import com.getcapacitor.PluginCall;

public final class ShellResultListener implements PermissionDialogCallback {
    public final PluginCall call;
    public final ValraroShellPlugin plugin;
    public final int kind;

    public ShellResultListener(int kind, PluginCall call, ValraroShellPlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }
    @Override
    public final void onResult(boolean ok) {
        if (this.kind == 0) {
            ValraroShellPlugin.relayStartCourierTracking(this.call, this.plugin, ok);
        } else if (this.kind == 1) {
            ValraroShellPlugin.relayEnsureLocationOn(this.call, this.plugin, ok);
        } else {
            ValraroShellPlugin.relayAskAppSettings(this.call, this.plugin, ok);
        }
    }
}
