/*
 * Routes a string message to one of two static CameraPlugin methods with the stored plugin, chosen
 * by the selector fixed at construction: 0 calls f, and any other value calls g.
 */
package com.capacitorjs.plugins.camera;

import app.contract.Transformer;

public final class b_2 implements Transformer {
    public final int i;
    public final CameraPlugin j;

    public b_2(CameraPlugin object, int i) {
        this.i = i;
        this.j = object;
    }

    @Override
    public final Object transform(Object message) {
        switch (this.i) {
            case 0:
                return CameraPlugin.f(this.j, (String) message);
            default:
                return CameraPlugin.g(this.j, (String) message);
        }
    }
}
