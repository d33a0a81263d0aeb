package com.valraro.app;

import com.getcapacitor.PluginCall;

// Transmet le résultat d'une vérification de mise à jour à ValraroShellPlugin.
public final class ShellResultAdapter implements ManifestCallback {

    public final ValraroShellPlugin plugin;
    public final boolean keepAlive;
    public final PluginCall pluginCall;

    public ShellResultAdapter(PluginCall pluginCall, ValraroShellPlugin plugin, boolean keepAlive) {
        this.plugin = plugin;
        this.keepAlive = keepAlive;
        this.pluginCall = pluginCall;
    }

    @Override
    public final void onResult(UpdateInfo info, String err) {
        // keepAlive and the call pass through unchanged. The thread is whichever one the producer
        // calls onResult on.
        ValraroShellPlugin.deliverUpdateResult(plugin, keepAlive, pluginCall, info, err);
    }
}
