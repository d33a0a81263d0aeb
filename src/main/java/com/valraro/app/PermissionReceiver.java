/*
 * Broadcast receiver whose behaviour depends on the constructor used. With the latch constructor
 * (mode 0), holder is a CountDownLatch and result a one-element boolean array. With the
 * UpdateDialogListener constructor (mode 1), result is a Context set after construction, or null.
 * Mode 0 stores the USB permission answer and releases the waiting thread. Mode 1 reacts to a
 * broadcast about the Google Play services package: it clears the resolving error, sends message 3
 * to the api manager handler, closes the dialog and unregisters itself.
 */
package com.valraro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;

import playservices.ErrorDialogHelper;
import playservices.UpdateDialogListener;

import support.ResolverHolder;

/**
 * Receiver with two modes: mode 0 delivers the result of the USB printer
 * permission request; mode 1 waits for the Google Play services package to be
 * updated, then clears the pending error and dismisses its dialog.
 */
public final class PermissionReceiver extends BroadcastReceiver {
    public final int mode;
    public final Object holder;
    public Object result;

    public PermissionReceiver(UpdateDialogListener listener) {
        this.mode = 1;
        this.holder = listener;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        switch (mode) {
            case 0:
                {
                    // Broadcasts with other actions return without touching the latch. The answer
                    // is written before countDown, so a thread returning from await sees it.
                    if (!"com.valraro.app.USB_PRINTER_PERMISSION".equals(intent.getAction())) return;
                    ((boolean[]) result)[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    ((CountDownLatch) holder).countDown();
                }
                return;
            default:
                {
                    Uri data = intent.getData();
                    // Only a data URI whose package part names Google Play services is handled; a
                    // missing URI is ignored.
                    if (!"com.google.android.gms".equals(data != null ? data.getSchemeSpecificPart() : null)) return;
                    UpdateDialogListener listener = (UpdateDialogListener) holder;
                    ErrorDialogHelper helper = (ErrorDialogHelper) ((ResolverHolder) listener.holder).resolver;
                    helper.resolvingError.set(null);
                    Handler handler = helper.apiManager.handler;
                    handler.sendMessage(handler.obtainMessage(3));
                    Dialog dialog = (AlertDialog) listener.dialog;
                    if (dialog.isShowing()) dialog.dismiss();
                    // Clearing result after unregistering means a later broadcast finds null and
                    // does not unregister a second time.
                    synchronized (this) {
                        Context context = (Context) result;
                        if (context != null) context.unregisterReceiver(this);
                        result = null;
                    }
                    return;
                }
        }
    }

    public PermissionReceiver(boolean[] granted, CountDownLatch latch) {
        this.mode = 0;
        this.result = granted;
        this.holder = latch;
    }
}
