/*
 * Wraps a GeolocationPlugin, a PluginCall and a selector as a Producer, so that one of six static
 * GeolocationPlugin methods runs with that plugin and call only when produce is invoked.
 */
package com.capacitorjs.plugins.geolocation;

import com.getcapacitor.PluginCall;

import contract.Producer;

public final class a_2 implements Producer {
    public final int i;
    public final GeolocationPlugin j;
    public final PluginCall k;

    public a_2(GeolocationPlugin geolocationPlugin, PluginCall pluginCall, int i) {
        this.i = i;
        this.j = geolocationPlugin;
        this.k = pluginCall;
    }

    @Override
    public final Object produce() {
        // Selectors 0 to 4 run i, d, h, c and f in that order, and any other value, negatives
        // included, runs g.
        switch (this.i) {
            case 0:
                return GeolocationPlugin.i(this.j, this.k);
            case 1:
                return GeolocationPlugin.d(this.j, this.k);
            case 2:
                return GeolocationPlugin.h(this.j, this.k);
            case 3:
                return GeolocationPlugin.c(this.j, this.k);
            case 4:
                return GeolocationPlugin.f(this.j, this.k);
            default:
                return GeolocationPlugin.g(this.j, this.k);
        }
    }
}
