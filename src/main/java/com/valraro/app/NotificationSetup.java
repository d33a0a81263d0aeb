/*
 * Static one-line wrappers around the platform notification API: each applies one fixed setting to
 * a NotificationChannel (vibration, lights, badge, sound or admin group) or builds a channel or
 * channel group under a fixed id. Two more set a Configuration's colorMode and register a
 * broadcast receiver with an explicit export flag. Nothing here is stored; each call changes only
 * the object it is given.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;

import android.content.BroadcastReceiver;

/** Small wrappers around notification channel and platform API calls. */
public abstract class NotificationSetup {
    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void showBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void assignAdminGroup(NotificationChannel channel) {
        // The id matches adminGroup's, so once both are registered the channel is listed under
        // that group.
        channel.setGroup("valraro_group_admin");
    }

    public static void enableLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static NotificationChannel courierLiveChannel(String name) {
        // Importance 3 is NotificationManager.IMPORTANCE_DEFAULT.
        return new NotificationChannel("valraro_courier_live_v2", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannelGroup adminGroup(String name) {
        return new NotificationChannelGroup("valraro_group_admin", name);
    }

    public static void noOp() {}

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        // Replaces the whole colorMode field, which packs both the wide-gamut and HDR bits.
        configuration.colorMode = colorMode;
    }

    /**
     * The three-argument registerReceiver with a flags value is available from API 26.
     */
    public static void registerExportedReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // 2 = Context.RECEIVER_EXPORTED
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static NotificationChannelGroup merchantGroup(String name) {
        return new NotificationChannelGroup("valraro_group_merchant", name);
    }

    public static void clearSound(NotificationChannel channel) {
        // A null sound and null audio attributes make the channel silent.
        channel.setSound(null, null);
    }

    public static NotificationChannelGroup courierGroup(String name) {
        return new NotificationChannelGroup("valraro_group_courier", name);
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static NotificationChannelGroup customerGroup(String name) {
        return new NotificationChannelGroup("valraro_group_customer", name);
    }

    public static void disableLights(NotificationChannel channel) {
        channel.enableLights(false);
    }

    public static NotificationChannelGroup generalGroup(String name) {
        return new NotificationChannelGroup("valraro_group_general", name);
    }
}
