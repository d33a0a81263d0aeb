/*
 * Hands a camera-flow outcome and the stored IonCameraFlow to a static handler picked by the
 * selector fixed at construction.
 */
package com.capacitorjs.plugins.camera;

import java.util.List;

import camerakit.CameraError;
import camerakit.VideoResult;

import app.contract.Transformer;

public final class f_2 implements Transformer {
    public final int i;
    public final IonCameraFlow j;

    public f_2(IonCameraFlow object, int i) {
        this.i = i;
        this.j = object;
    }

    @Override
    public final Object transform(Object message) {
        // Selectors 0, 2 and 4 take a success payload (a List, a List, then a VideoResult), and 1,
        // 3 and 5 take a CameraError for the same helper class as the selector before them.
        // Selector 6 calls IonCameraFlow.c and any other value calls a, both with a CameraError.
        switch (this.i) {
            case 0:
                return IonCameraFlow$processResultEditFromGallery$1.e(this.j, (List) message);
            case 1:
                return IonCameraFlow$processResultEditFromGallery$1.d(this.j, (CameraError) message);
            case 2:
                return IonCameraFlow$processResultFromGallery$1.e(this.j, (List) message);
            case 3:
                return IonCameraFlow$processResultFromGallery$1.d(this.j, (CameraError) message);
            case 4:
                return IonCameraFlow$processResultFromVideo$2.e(this.j, (VideoResult) message);
            case 5:
                return IonCameraFlow$processResultFromVideo$2.d(this.j, (CameraError) message);
            case 6:
                return IonCameraFlow.c(this.j, (CameraError) message);
            default:
                return IonCameraFlow.a(this.j, (CameraError) message);
        }
    }
}
