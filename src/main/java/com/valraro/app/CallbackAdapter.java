/*
 * Implements several callback interfaces in one class. It holds two captured objects whose types
 * depend on the interface method called. onResult decides whether to show the update dialog. The
 * remaining methods forward to static handlers in the printer and shell plugins.
 */
package com.valraro.app;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.PluginCall;


import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;



/**
 * Callback object shared by several call sites; {@link #kind} selects the
 * behaviour where one interface serves more than one of them, and
 * {@link #first} and {@link #second} hold the captured values.
 */
public final class CallbackAdapter implements ManifestCallback, PermissionCallback, OnApplyWindowInsetsListener {
    /**
     * No method branches on this; the call sites pass 0.
     */
    public final int kind;
    /**
     * Each method casts first and second to the types it expects, so pairing them with the wrong
     * method fails with ClassCastException when called.
     */
    public final Object first;
    public final Object second;

    public CallbackAdapter(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onPermissionResult(boolean granted) {
        ValraroPrinterPlugin.handlePermissionResult((ValraroPrinterPlugin) first, (PluginCall) second, granted);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ValraroShellPlugin.applyWindowInsets((ValraroShellPlugin) first, (WebView) second, view, insets);
    }

    /**
     * Treats 131 as this build's code. A null info, or a newer version while the activity is
     * finishing, changes nothing. A version that is not newer clears any stored requiredCode.
     * Otherwise the update is either required, and shown every time, or optional, and passed
     * through a rollout bucket and a once-per-day limit.
     */
    @Override
    public void onResult(UpdateInfo info, String message) {
        MainActivity activity = (MainActivity) first;
        SharedPreferences prefs = (SharedPreferences) second;
        if (info != null && info.versionCode > 131 && !activity.isFinishing()) {
            // The update is required when forced or when this build (131) is below the minimum.
            boolean required;
            // For example, with forceUpdate false and minVersionCode 140 the update is required; with
            // minVersionCode 120 it is optional.
            if (!info.forceUpdate && 131 >= info.minVersionCode) {
                required = false;
            } else {
                required = true;
            }
            if (required) {
                // A required update's code is persisted; it is removed once an offered update
                // becomes optional.
                prefs.edit().putInt("requiredCode", info.versionCode).apply();
            } else {
                prefs.edit().remove("requiredCode").apply();
            }
            if (!required) {
                int rolloutPercent = info.rollout;
                // A rollout of 100 or more shows the update to every install, and 0 or less to
                // none.
                if (rolloutPercent < 100) {
                    if (rolloutPercent <= 0) {
                        return;
                    }
                    // Stable per-install bucket (0-99) derived from a random salt and the version.
                    String salt = prefs.getString("rolloutSalt", "");
                    if (salt.isEmpty()) {
                        salt = UUID.randomUUID().toString();
                        prefs.edit().putString("rolloutSalt", salt).apply();
                    }
                    // If hashing throws, the exception is swallowed and the code continues to the
                    // day check as if the install were inside the rollout.
                    try {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + info.versionCode).getBytes("UTF-8"));
                        // The first four digest bytes form an unsigned value from 0 to 4294967295,
                        // and its remainder by 100 is the bucket. Installs whose bucket is at or
                        // above rolloutPercent skip this version; for example, bucket 37 shows at
                        // 40 percent but not at 30. The stored salt keeps the bucket fixed per
                        // version.
                        if (((digest[0] & 0xffL) << 24 | (digest[1] & 0xffL) << 16 | (digest[2] & 0xffL) << 8 | digest[3] & 0xffL)
                                % 100L >= info.rollout) {
                            return;
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Locale.ROOT keeps the day string's format independent of the device locale. Optional
            // updates show at most once per day, while required ones ignore the stored day.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            if (required || !today.equals(prefs.getString("lastShownDay", ""))) {
                if (!required) {
                    prefs.edit().putString("lastShownDay", today).apply();
                }
                UpdateManager.showUpdateDialog(activity, info, required);
            }
        } else if (info != null && info.versionCode <= 131) {
            // When the offered version is not newer, any stale requirement is dropped.
            prefs.edit().remove("requiredCode").apply();
        }
    }
}
