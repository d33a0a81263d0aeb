/*
 * Keeps a Capacitor PluginCall, the plugin and the forced flag, and hands them with the check's
 * UpdateInfo and error string to ValraroShellPlugin.relayCheckForUpdate.
 */
package com.valraro.app;

import com.getcapacitor.PluginCall;

/** Relays a completed manifest check to the plugin for the captured call. */
public final class PluginUpdateListener implements ManifestCallback {
    public final PluginCall call;
    public final ValraroShellPlugin plugin;
    public final boolean forced;

    public PluginUpdateListener(PluginCall call, ValraroShellPlugin plugin, boolean forced) {
        this.call = call;
        this.plugin = plugin;
        this.forced = forced;
    }

    @Override
    public final void onResult(UpdateInfo info, String error) {
        // Info and error pass through unchanged, whichever of them is set.
        ValraroShellPlugin.relayCheckForUpdate(plugin, forced, call, info, error);
    }
}
