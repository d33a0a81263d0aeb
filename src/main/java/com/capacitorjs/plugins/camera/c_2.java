/*
 * Adapts a three-argument permission callback to CameraPlugin. Selector 0 casts the first argument
 * to a String and calls e, and any other value casts it to a String array and calls d.
 */
package com.capacitorjs.plugins.camera;

import com.getcapacitor.PluginCall;

import contract.PermissionGrantListener;

public final class c_2 implements PermissionGrantListener {
    public final int i;
    public final CameraPlugin j;

    public c_2(CameraPlugin object, int i) {
        this.i = i;
        this.j = object;
    }

    @Override
    public final Object apply(Object p1, Object p2, Object p3) {
        switch (this.i) {
            case 0:
                return CameraPlugin.e(this.j, (String) p1, (PluginCall) p2, (String) p3);
            default:
                return CameraPlugin.d(this.j, (String[]) p1, (PluginCall) p2, (String) p3);
        }
    }
}
