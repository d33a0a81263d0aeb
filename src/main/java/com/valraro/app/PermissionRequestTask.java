/*
 * Packs the arguments of one of two UI jobs into shared fields and runs them when posted; the
 * constructor used sets kind, and run casts the Object fields back to match. For kind 0 it builds
 * and shows a location-permission dialog whose positive, negative and dismiss listeners share one
 * boolean array and one ShellResultListener. For any other kind it passes the stored values
 * unchanged to ValraroPrinterPlugin.printReceipt.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.getcapacitor.PluginCall;

/**
 * Runnable that either shows the location permission dialog or hands a
 * print job to {@link ValraroPrinterPlugin}.
 */
public final class PermissionRequestTask implements Runnable {
    public final int kind;// 0 = permission dialog, 1 = print job
    /**
     * Activity for kind 0, the printer plugin for kind 1; run casts it back by kind.
     */
    public final Object context;
    public final int titleResId;
    public final String permissionName;
    public final int messageResId;
    /**
     * Intent for kind 0, PluginCall for kind 1.
     */
    public final Object payload;
    /**
     * ShellResultListener for kind 0, the receipt bytes for kind 1.
     */
    public final Object callback;

    public PermissionRequestTask(Activity context,
                          int titleResId,
                          String permission,
                          int messageResId,
                          Intent upgradeIntent,
                          ShellResultListener callback) {
        this.kind = 0;
        this.context = context;
        this.titleResId = titleResId;
        this.permissionName = permission;
        this.messageResId = messageResId;
        this.payload = upgradeIntent;
        this.callback = callback;
    }

    public PermissionRequestTask(ValraroPrinterPlugin plugin,
                          String label,
                          PluginCall call,
                          byte[] receipt,
                          int vendorId,
                          int productId) {
        this.kind = 1;
        this.context = plugin;
        this.permissionName = label;
        this.payload = call;
        this.callback = receipt;
        // titleResId and messageResId carry the vendor and product ids later passed to
        // printReceipt, not dialog resources.
        this.titleResId = vendorId;
        this.messageResId = productId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) context;
                Intent upgradeIntent = (Intent) payload;
                ShellResultListener listener = (ShellResultListener) callback;
                // One shared flag, initially false, handed to all three listeners, so a change
                // made by one is visible to the others.
                boolean[] alive = {false};
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ValraroDialog);
                builder.setIcon(R.drawable.ic_perm_location);
                builder.setTitle(titleResId);
                // The string passed to the constructor as permission becomes the dialog's message
                // text.
                builder.setMessage(permissionName);
                PermissionGrantListener positiveListener =
                        new PermissionGrantListener(alive, activity, upgradeIntent, listener);
                builder.setPositiveButton(messageResId, positiveListener);
                // The negative and dismiss listeners get the same ShellResultListener, with codes
                // 2 and 0 respectively.
                PermissionButtonListener negativeListener = new PermissionButtonListener(alive, listener, 2);
                builder.setNegativeButton(R.string.perm_not_now, negativeListener);
                builder.setOnDismissListener(new PermissionCancelListener(alive, listener, 0));
                builder.create().show();
                return;
            }
            default: {
                ValraroPrinterPlugin.printReceipt((ValraroPrinterPlugin) context, permissionName,
                        (PluginCall) payload, (byte[]) callback, titleResId, messageResId);
                return;
            }
        }
    }
}
