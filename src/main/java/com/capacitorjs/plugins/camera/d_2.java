/*
 * Defers IonCameraFlow.g on the captured PluginCall until produce is called, then returns its
 * result.
 */
package com.capacitorjs.plugins.camera;

import com.getcapacitor.PluginCall;

import contract.Producer;

public final class d_2 implements Producer {
    public final PluginCall i;

    public d_2(PluginCall pluginCall) {
        this.i = pluginCall;
    }

    @Override
    public final Object produce() {
        return IonCameraFlow.g(this.i);
    }
}
