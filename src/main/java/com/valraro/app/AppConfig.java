/*
 * Holds the channel and su-path tables and builds the notification setup from them.
 * createNotificationChannels registers the groups, deletes old channel ids, then creates each
 * application channel under a _v7 id and each admin channel under a _v8 id, reading spec and label
 * rows by the same index. adminLevel and canonicalChannelId map a channel id, with or without its
 * suffix, back to its admin level or base id. The permission helpers share the private preferences
 * file valraro_permissions: markPermissionRequested sets a per-key flag that isPermissionBlocked
 * later reads, and checkPermission passes that result and the callback to an UpdateWorker run on
 * the UI thread.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import permission.PermissionStore;
import support.ChannelFactory;
import support.StringHelper;

/**
 * Static configuration tables and helpers: su-binary paths, notification
 * channel definitions (application channels with a _v7 id suffix, admin
 * channels with a _v8 id suffix) and the runtime-permission check flow.
 */
public abstract class AppConfig {

    // Well-known su-binary and root-manager locations.
    public static final String[] suBinaryPaths = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
        "/data/adb/magisk",
        "/sbin/.magisk",
        "/cache/magisk.log"
    };

    /** Suffixes of earlier application channel ids, deleted on every setup. */
    public static final String[] channelSuffixes = {"", "_v2", "_v3", "_v4", "_v5", "_v6"};

    /** Suffixes of earlier admin channel ids, deleted on every setup. */
    public static final String[] legacyChannelSuffixes = {"_v6", "_v7"};

    /* Admin channels. Columns: level, raw sound resource, importance
     * (H high, D default, otherwise low). */
    public static final String[][] adminChannelSpecs = {
        {"1", "item_added",      "L"},
        {"2", "approval_granted", "D"},
        {"3", "waiter_call",     "H"},
        {"4", "offline_warning", "H"},
        {"5", "delay_alarm",     "H"}
    };

    /* Admin channel names/descriptions, index-aligned with adminChannelSpecs. */
    public static final int[][] adminChannelLabels = {
        {R.string.ch_admin_l1, R.string.ch_admin_l1_d},
        {R.string.ch_admin_l2, R.string.ch_admin_l2_d},
        {R.string.ch_admin_l3, R.string.ch_admin_l3_d},
        {R.string.ch_admin_l4, R.string.ch_admin_l4_d},
        {R.string.ch_admin_l5, R.string.ch_admin_l5_d}
    };

    /* === CHANNEL TABLE ===
     * Columns: channel id, raw sound resource, importance (H high,
     * otherwise default), channel group. Registered ids carry a _v7 suffix. */
    public static final String[][] channelSpecs = {
        new String[] {"valraro_orders",       "new_order",           "H", "valraro_group_merchant"},
        new String[] {"valraro_reservations", "reservation_new",     "H", "valraro_group_merchant"},
        new String[] {"valraro_stock",        "low_stock",           "D", "valraro_group_merchant"},
        new String[] {"valraro_expiry",       "expiry_alert",        "D", "valraro_group_merchant"},
        new String[] {"valraro_courier_jobs", "new_job_courier",     "H", "valraro_group_courier"},
        new String[] {"valraro_errands",      "new_errand",          "H", "valraro_group_courier"},
        new String[] {"valraro_assigned",     "order_confirmed",     "H", "valraro_group_courier"},
        new String[] {"valraro_tracking",     "courier_on_the_way",  "D", "valraro_group_customer"},
        new String[] {"valraro_accepted",     "order_accepted",      "D", "valraro_group_customer"},
        new String[] {"valraro_ready",        "order_ready",         "D", "valraro_group_customer"},
        new String[] {"valraro_arrived",      "courier_arrived",     "H", "valraro_group_customer"},
        new String[] {"valraro_delivered",    "delivery_completed",  "D", "valraro_group_customer"},
        new String[] {"valraro_cancelled",    "order_cancelled",     "H", "valraro_group_customer"},
        new String[] {"valraro_payments",     "payment_success",     "D", "valraro_group_general"},
        new String[] {"valraro_alerts",       "order_rejected",      "H", "valraro_group_general"},
        new String[] {"valraro_security",     "error_generic",       "H", "valraro_group_general"},
        new String[] {"valraro_general",      "message",             "D", "valraro_group_general"}
    };

    /* Human names/descriptions, index-aligned with channelSpecs (string
     * resources resolved at create time). */
    public static final int[][] channelLabels = {
        {R.string.ch_orders,        R.string.ch_orders_d},
        {R.string.ch_reservations,  R.string.ch_reservations_d},
        {R.string.ch_stock,         R.string.ch_stock_d},
        {R.string.ch_expiry,        R.string.ch_expiry_d},
        {R.string.ch_courier_jobs,  R.string.ch_courier_jobs_d},
        {R.string.ch_errands,       R.string.ch_errands_d},
        {R.string.ch_assigned,      R.string.ch_assigned_d},
        {R.string.ch_tracking,      R.string.ch_tracking_d},
        {R.string.ch_accepted,      R.string.ch_accepted_d},
        {R.string.ch_ready,         R.string.ch_ready_d},
        {R.string.ch_arrived,       R.string.ch_arrived_d},
        {R.string.ch_delivered,     R.string.ch_delivered_d},
        {R.string.ch_cancelled,     R.string.ch_cancelled_d},
        {R.string.ch_payments,      R.string.ch_payments_d},
        {R.string.ch_alerts,        R.string.ch_alerts_d},
        {R.string.ch_security,      R.string.ch_security_d},
        {R.string.ch_general,       R.string.ch_general_d}
    };

    /** Permission keys handled by the permission check flow. */
    final static String KEY_LOCATION = "location";
    final static String KEY_CAMERA = "camera";
    final static String KEY_NOTIFICATIONS = "notifications";
    final static String KEY_BLUETOOTH = "bluetooth";

    /**
     * Returns the admin level (1-5) encoded in an admin channel id, with or
     * without the _v8 suffix, or 0 when the id is not an admin channel.
     */
    public static int adminLevel(String channelId) {
        // A null id is treated like any unknown id and yields level 0.
        if (channelId == null) {
            return 0;
        }
        // Only the _v8 suffix is stripped, so an id like valraro_admin_l3_v7 keeps its suffix, has
        // length 19 and returns 0.
        if (channelId.endsWith("_v8")) {
            channelId = channelId.substring(0, channelId.length() - 3);
        }
        // The prefix is 15 characters, so a length of 16 leaves exactly one character, at index
        // 15, for the level; valraro_admin_l3_v8 becomes valraro_admin_l3 and yields 3, while
        // valraro_admin_l12 (length 17) yields 0.
        if (channelId.startsWith("valraro_admin_l") && channelId.length() == 16) {
            int digit = channelId.charAt(15);
            // Digits outside 1 to 5, such as in valraro_admin_l7, fall through to 0; subtracting
            // '0' turns the character '3' into the int 3.
            if (digit >= '1' && digit <= '5') {
                return digit - '0';
            }
        }
        return 0;
    }

    /**
     * Returns the unversioned id of a known channel, or null when the id
     * matches no admin or application channel.
     */
    public static String canonicalChannelId(String channelId) {
        if (channelId == null) {
            return null;
        }
        // Admin ids are checked first, so valraro_admin_l2_v8 and valraro_admin_l2 both map to the
        // id built from the prefix and level 2.
        int level = adminLevel(channelId);
        if (level > 0) {
            return StringHelper.join("valraro_admin_l", level);
        }
        // Only the current _v7 suffix is removed; an older id such as valraro_orders_v3 keeps its
        // suffix, matches no row and gives null.
        if (channelId.endsWith("_v7")) {
            channelId = channelId.substring(0, channelId.length() - 3);
        }
        // Linear search over column 0: valraro_orders_v7 becomes valraro_orders, matches the first
        // row and is returned, as is an unsuffixed valraro_orders.
        for (int index = 0; index < channelSpecs.length; index++) {
            if (channelSpecs[index][0].equals(channelId)) {
                return channelId;
            }
        }
        return null;
    }

    /**
     * True when the permission for the key was requested before, is not
     * granted by the caller's check and no rationale can be shown any more.
     */
    public static boolean isPermissionBlocked(Activity activity, String key, String permission) {
        // Same private file that markPermissionRequested writes, with the permission key as the
        // preference name.
        SharedPreferences permissionPrefs = activity.getSharedPreferences("valraro_permissions", Context.MODE_PRIVATE);
        // Short-circuit order: without a stored flag, or with a null permission, the result is
        // false and PermissionStore is not consulted.
        return permissionPrefs.getBoolean(key, false)
                && permission != null
                && !PermissionStore.shouldShowRationale(activity, permission);
    }

    /**
     * Runs in a fixed order: groups, then deletion of stale ids, then the 17 application channels,
     * then the admin group and its 5 channels.
     */
    public static void createNotificationChannels(ContextWrapper wrapper) {
        // Notification channels exist only from API 26, so older devices return without
        // registering anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = wrapper.getSystemService(NotificationManager.class);
        // Without a NotificationManager no group or channel can be created, so the whole setup is
        // skipped.
        if (manager == null) {
            return;
        }

        // Groups are created before any channel so that each channel's setGroup id names a group
        // that is already registered.
        registerChannelGroups(manager, wrapper);

        // Shared by every application channel and by all admin channels except level 5, which gets
        // alarm-usage attributes instead.
        AudioAttributes notificationAudio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // The deleted suffixes stop at _v6, so the current _v7 channels are not removed and the
        // settings a user changed on them survive the call.
        deleteStaleChannels(manager);
        // channelLabels is read by the same index, so both tables must keep the same length and
        // order; a shorter label table would throw ArrayIndexOutOfBoundsException here.
        for (int index = 0; index < channelSpecs.length; index++) {
            configureChannel(manager, wrapper, channelSpecs[index], channelLabels[index], notificationAudio);
        }

        registerAdminChannels(manager, wrapper, notificationAudio);
    }

    /** Registers the merchant, courier, customer and general channel groups. */
    private static void registerChannelGroups(NotificationManager manager, ContextWrapper wrapper) {
        NotificationSetup.noOp();
        manager.createNotificationChannelGroup(NotificationSetup.merchantGroup(
                wrapper.getString(R.string.grp_merchant)));
        NotificationSetup.noOp();
        manager.createNotificationChannelGroup(NotificationSetup.courierGroup(
                wrapper.getString(R.string.grp_courier)));
        NotificationSetup.noOp();
        manager.createNotificationChannelGroup(NotificationSetup.customerGroup(
                wrapper.getString(R.string.grp_customer)));
        NotificationSetup.noOp();
        manager.createNotificationChannelGroup(NotificationSetup.generalGroup(
                wrapper.getString(R.string.grp_general)));
    }

    /** Deletes the earlier versions of every application channel id. */
    private static void deleteStaleChannels(NotificationManager manager) {
        // Issues 17 × 6 = 102 deletions per call; an id that was never registered is simply not
        // found.
        for (String[] spec : channelSpecs) {
            for (String suffix : channelSuffixes) {
                manager.deleteNotificationChannel(spec[0] + suffix);
            }
        }
    }

    /** Creates and registers one application channel under its _v7 id. */
    private static void configureChannel(NotificationManager manager, ContextWrapper wrapper,
            String[] spec, int[] label, AudioAttributes notificationAudio) {
        // Only H maps to high; D and any other value give default importance, so this table has no
        // low-importance channels.
        int importance = "H".equals(spec[2])
                ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_DEFAULT;
        ChannelFactory.prepare();
        // The registered id is the table id plus _v7, e.g. valraro_orders_v7, which
        // canonicalChannelId maps back to valraro_orders.
        String channelId = StringHelper.concat(new StringBuilder(), spec[0], "_v7");
        NotificationChannel channel = ChannelFactory.create(
                importance,
                channelId,
                wrapper.getString(label[0]));
        channel.setDescription(wrapper.getString(label[1]));
        channel.setGroup(spec[3]);
        channel.setLightColor(wrapper.getColor(R.color.tc_brand_500));
        // getIdentifier returns 0 when the package has no raw resource of that name; setSound is
        // then skipped and the channel keeps the default notification sound.
        int soundResId = wrapper.getResources()
                .getIdentifier(spec[1], "raw", wrapper.getPackageName());
        if (soundResId != 0) {
            // Builds an android.resource URI from the package name and numeric resource id; sound
            // and attributes must be set before the channel is first created, since the platform
            // keeps the original sound of an existing channel.
            channel.setSound(
                    Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                            + "://" + wrapper.getPackageName() + "/" + soundResId),
                    notificationAudio);
        }
        NotificationSetup.enableVibration(channel);
        // New orders and courier jobs get a longer vibration pattern.
        if (   "valraro_orders".equals(spec[0])
            || "valraro_courier_jobs".equals(spec[0])) {
            // Entries alternate wait and vibrate in milliseconds from a 0 ms start: 260 on, 120
            // off, 260 on, 120 off, 420 on, 1180 ms in all.
            channel.setVibrationPattern(new long[] {0, 260, 120, 260, 120, 420});
        }
        NotificationSetup.enableLights(channel);
        // Registration comes last so the created channel includes every setting made above.
        manager.createNotificationChannel(channel);
    }

    /**
     * Registers the admin group and the five admin channels (_v8 ids),
     * deleting their earlier versions first. The level 5 delay alarm plays
     * its sound on the alarm stream.
     */
    private static void registerAdminChannels(NotificationManager manager, ContextWrapper wrapper,
            AudioAttributes notificationAudio) {
        NotificationSetup.noOp();
        // Registered before the loop so the admin channels are created after their group exists.
        manager.createNotificationChannelGroup(NotificationSetup.adminGroup(
                wrapper.getString(R.string.grp_admin)));
        // Alarm usage plays the level 5 sound on the alarm stream rather than the notification
        // stream.
        AudioAttributes alarmAudio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        for (int index = 0; index < adminChannelSpecs.length; index++) {
            String[] spec = adminChannelSpecs[index];
            // The level column forms the base id, e.g. level 3 gives valraro_admin_l3, whose last
            // character adminLevel parses back.
            String idBase = "valraro_admin_l" + spec[0];
            // Remove the earlier versions (idempotent when already gone).
            for (String stale : legacyChannelSuffixes) {
                manager.deleteNotificationChannel(idBase + stale);
            }
            // H gives high, D default and anything else low; with this table level 1 is low, level
            // 2 default and levels 3 to 5 high.
            int importance = "H".equals(spec[2])
                    ? NotificationManager.IMPORTANCE_HIGH
                    : "D".equals(spec[2])
                            ? NotificationManager.IMPORTANCE_DEFAULT
                            : NotificationManager.IMPORTANCE_LOW;
            ChannelFactory.prepare();
            // _v8 is the only suffix adminLevel strips and is absent from legacyChannelSuffixes,
            // so the current admin channels are not deleted by the loop above.
            String channelId = idBase + "_v8";
            NotificationChannel channel = ChannelFactory.create(
                    importance, channelId, wrapper.getString(adminChannelLabels[index][0]));
            channel.setDescription(wrapper.getString(adminChannelLabels[index][1]));
            NotificationSetup.assignAdminGroup(channel);
            channel.setLightColor(wrapper.getColor(R.color.tc_brand_500));
            // Only level 5 counts as an emergency; it selects the alarm attributes and the longest
            // vibration pattern below.
            boolean emergency = "5".equals(spec[0]);
            int soundResId = wrapper.getResources()
                    .getIdentifier(spec[1], "raw", wrapper.getPackageName());
            if (soundResId != 0) {
                channel.setSound(
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                                + "://" + wrapper.getPackageName() + "/" + soundResId),
                        emergency ? alarmAudio : notificationAudio);
            }
            // Level 1 gets no vibration and, further down, no lights; levels 2 to 5 have both
            // enabled.
            channel.enableVibration(!"1".equals(spec[0]));
            if (emergency) {
                // From a 0 ms start: three 600 ms pulses separated by 200 ms gaps, then a 1000 ms
                // pulse, 3400 ms in all.
                channel.setVibrationPattern(
                        new long[] {0, 600, 200, 600, 200, 600, 200, 1000});
            } else if ("4".equals(spec[0])) {
                // Level 4 vibrates three 320 ms pulses with 140 ms gaps (1240 ms); level 3 below
                // vibrates two 220 ms pulses with a 120 ms gap; level 2 sets no pattern and keeps
                // the default.
                channel.setVibrationPattern(new long[] {0, 320, 140, 320, 140, 320});
            } else if ("3".equals(spec[0])) {
                channel.setVibrationPattern(new long[] {0, 220, 120, 220});
            }
            channel.enableLights(!"1".equals(spec[0]));
            NotificationSetup.showBadge(channel);
            manager.createNotificationChannel(channel);
        }
    }

    /** Whether the key names a permission handled by the permission check flow. */
    public static boolean isRuntimePermission(String key) {
        // Exact, case-sensitive match against the four keys; null or any other key returns false.
        return KEY_LOCATION.equals(key)
                || KEY_CAMERA.equals(key)
                || KEY_NOTIFICATIONS.equals(key)
                || KEY_BLUETOOTH.equals(key);
    }

    /** Stores the requested flag for the permission key. */
    public static void markPermissionRequested(final Context context, final String key) {
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // this flag must be set before isPermissionBlocked can return true.
        context.getSharedPreferences("valraro_permissions", Context.MODE_PRIVATE)
                .edit().putBoolean(key, true).apply();
    }

    /**
     * Runs the permission flow for a handled key on the UI thread; any other
     * key, or a missing or finishing activity, reports success right away.
     */
    public static void checkPermission(Activity activity, String key, String permission, PermissionDialogCallback callback) {
        // A null activity, a finishing activity or an unhandled key each skips the flow.
        boolean runtimeGate = activity != null && !activity.isFinishing() && isRuntimePermission(key);
        if (!runtimeGate) {
            // Reported synchronously on the caller's thread; callback must be non-null here or a
            // NullPointerException is thrown.
            callback.onResult(true);
            return;
        }
        // Computed on the calling thread before posting, so the value is fixed when UpdateWorker
        // is created.
        boolean blocked = isPermissionBlocked(activity, key, permission);
        activity.runOnUiThread(new UpdateWorker(activity, key, blocked, callback));
    }
}
