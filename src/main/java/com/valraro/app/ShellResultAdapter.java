package com.valraro.app;

import com.getcapacitor.PluginCall;

// Transmet le résultat d'une vérification de mise à jour à ValraroShellPlugin.
public final class ShellResultAdapter implements ManifestCallback {

    public final ValraroShellPlugin plugin;
    public final boolean prompt;
    public final PluginCall call;

    public ShellResultAdapter(PluginCall call, ValraroShellPlugin plugin, boolean prompt) {
        this.plugin = plugin;
        this.prompt = prompt;
        this.call = call;
    }

    @Override
    public final void onResult(UpdateInfo info, String error) {
        // prompt and the call pass through unchanged. The thread is whichever one the producer
        // calls onResult on.
        ValraroShellPlugin.deliverUpdateResult(plugin, prompt, call, info, error);
    }
}
