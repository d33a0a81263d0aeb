/*
 * Acts as both a bottom-sheet selection listener and an activity-result callback for
 * LegacyCameraFlow, passing the stored flow and plugin call along with each event.
 */
package com.capacitorjs.plugins.camera;

import android.net.Uri;

import com.getcapacitor.PluginCall;

import java.util.List;

import activityresult.ActivityResultCallback;

public final class g_2 implements CameraBottomSheetDialogFragment.BottomSheetOnSelectedListener, ActivityResultCallback {
    public final int i;
    public final LegacyCameraFlow j;
    public final PluginCall k;

    public g_2(LegacyCameraFlow object, PluginCall pluginCall, int i) {
        this.i = i;
        this.j = object;
        this.k = pluginCall;
    }

    @Override
    public void onActivityResult(Object result) {
        // Selector 1 expects a List and calls c, and any other value expects a single Uri and
        // calls a.
        switch (this.i) {
            case 1:
                LegacyCameraFlow.c(this.j, this.k, (List) result);
                break;
            default:
                LegacyCameraFlow.a(this.j, this.k, (Uri) result);
                break;
        }
    }

    @Override
    public void onSelected(int i) {
        LegacyCameraFlow.b(this.j, this.k, i);
    }
}
