/*
 * Forwards an activity result, together with the stored IonCameraFlow, to one of six static
 * IonCameraFlow handlers chosen by the selector fixed at construction.
 */
package com.capacitorjs.plugins.camera;

import activityresult.ActivityResult;

import activityresult.ActivityResultCallback;

public final class e_2 implements ActivityResultCallback {
    public final int i;
    public final IonCameraFlow j;

    public e_2(IonCameraFlow flow, int i) {
        this.i = i;
        this.j = flow;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Selectors 0 to 4 map to h, j, e, f and i in that order, and any other value goes to b.
        // Every branch casts to ActivityResult, so a result of another type throws
        // ClassCastException.
        switch (this.i) {
            case 0:
                IonCameraFlow.h(this.j, (ActivityResult) result);
                break;
            case 1:
                IonCameraFlow.j(this.j, (ActivityResult) result);
                break;
            case 2:
                IonCameraFlow.e(this.j, (ActivityResult) result);
                break;
            case 3:
                IonCameraFlow.f(this.j, (ActivityResult) result);
                break;
            case 4:
                IonCameraFlow.i(this.j, (ActivityResult) result);
                break;
            default:
                IonCameraFlow.b(this.j, (ActivityResult) result);
                break;
        }
    }
}
