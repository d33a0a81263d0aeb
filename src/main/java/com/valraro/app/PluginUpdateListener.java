/*
 * Keeps a Capacitor PluginCall, the plugin and the prompt flag, and hands them with the check's
 * UpdateInfo and error string to ValraroShellPlugin.relayCheckForUpdate.
 */
package com.valraro.app;

import com.getcapacitor.PluginCall;

/** Relays a completed manifest check to the plugin for the captured call. */
public final class PluginUpdateListener implements ManifestCallback {
    public final PluginCall call;
    public final ValraroShellPlugin plugin;
    public final boolean prompt;

    public PluginUpdateListener(PluginCall call, ValraroShellPlugin plugin, boolean prompt) {
        this.call = call;
        this.plugin = plugin;
        this.prompt = prompt;
    }

    @Override
    public final void onResult(UpdateInfo info, String error) {
        // Info and error pass through unchanged, whichever of them is set.
        ValraroShellPlugin.relayCheckForUpdate(plugin, prompt, call, info, error);
    }
}
