package com.capacitorjs.plugins.camera;

import android.content.Intent;

import com.getcapacitor.PluginCall;

/* The target is a PluginCall when used as a cancel listener and a CameraPlugin when used as an activity starter. */
public final class h implements CameraBottomSheetDialogFragment.BottomSheetOnCanceledListener, LegacyCameraFlow.ActivityStarter {
    public final Object target;

    public h(Object obj) {
        this.target = obj;
    }

    @Override // com.capacitorjs.plugins.camera.CameraBottomSheetDialogFragment.BottomSheetOnCanceledListener
    public void onCanceled() {
        LegacyCameraFlow.e((PluginCall) this.target);
    }

    @Override // com.capacitorjs.plugins.camera.LegacyCameraFlow.ActivityStarter
    public void startActivityForResult(PluginCall call, Intent intent, String str) {
        CameraPlugin.c((CameraPlugin) this.target, call, intent, str);
    }
}
