package com.valraro.app;

import com.getcapacitor.PluginCall;

import scanner.PluginResult;
import tasks.CancelCallback;
import tasks.ErrorCallback;
import tasks.TaskCallback;

/**
 * Forwards each task outcome to ValraroShellPlugin for the one wrapped PluginCall; onSuccess
 * expects a PluginResult and throws ClassCastException otherwise.
 */
public final class PluginCallAdapter implements TaskCallback, CancelCallback, ErrorCallback {
    public final PluginCall pluginCall;

    public PluginCallAdapter(PluginCall pluginCall) {
        this.pluginCall = pluginCall;
    }

    @Override
    public void onSuccess(Object taskResult) {
        ValraroShellPlugin.runScanBarcodeResult(pluginCall, (PluginResult) taskResult);
    }

    @Override
    public void onFailure(Exception e) {
        ValraroShellPlugin.rejectScanError(pluginCall, e);
    }

    @Override
    public void onCanceled() {
        ValraroShellPlugin.resolveScanCancelled(pluginCall);
    }
}
