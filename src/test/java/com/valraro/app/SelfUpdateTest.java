package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.capacitorjs.plugins.splashscreen.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.UpdateServer;

/** The self-update runs: check on resume, decision, sheet, download, verify, downloaded screen, install. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private static final byte[] APK = "apk bytes as the update server sends them".getBytes();
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        UpdateManager.dialogShowing = false;
        MainActivity.languageCode = "en";
        controller = Robolectric.buildActivity(MainActivity.class);
        prefs = controller.get().getSharedPreferences("valraro_updater", Context.MODE_PRIVATE);
    }

    private static String manifest(int code, int min, int rollout, String sha) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.3.2\",\"url\":\"https://noravo.example/downloads/android/valraro-1.3.2.apk\","
                + "\"sha256\":\"" + sha + "\",\"size\":" + APK.length + ",\"minVersionCode\":" + min + ",\"rollout\":" + rollout
                + ",\"notes\":{\"en\":\"Faster; Fixes\"}}";
    }

    private static String sha(byte[] bytes) throws Exception {
        return UpdateManager.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Waits for the update thread, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        UpdateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity (its onResume runs the check) against the stand-in update server. */
    private Dialog resume(String manifest, UpdateServer[] server) throws Exception {
        server[0] = new UpdateServer(manifest, APK);
        controller.setup();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing() ? sheet : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noUpdate() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        prefs.edit().putInt("requiredCode", 140).commit();
        try {
            assertNull(resume(manifest(131, 0, 100, sha(APK)), server));
        } finally {
            server[0].close();
        }
        assertFalse(prefs.contains("requiredCode"));
        assertTrue(prefs.getLong("lastCheck", 0) > 0);
    }

    @Test
    public void optionalUpdateShownThenLater() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            Dialog sheet = resume(manifest(132, 0, 100, sha(APK)), server);
            assertEquals("A new update is ready", text(sheet, R.id.update_title));
            assertEquals("Version 1.3.2 · 0.0 MB", text(sheet, R.id.update_version));
            assertEquals(2, ((LinearLayout) sheet.findViewById(R.id.update_notes)).getChildCount());
            assertTrue(shadowOf(sheet).isCancelable());
            sheet.findViewById(R.id.update_later).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sheet.isShowing());
            assertFalse(UpdateManager.dialogShowing);
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()), prefs.getString("lastShownDay", ""));
            // Once a day: a later check the same day shows nothing.
            prefs.edit().putLong("lastCheck", 0).commit();
            controller.pause().resume();
            settle();
            assertEquals(sheet, ShadowDialog.getLatestDialog());
            assertFalse(sheet.isShowing());
        } finally {
            server[0].close();
        }
    }

    @Test
    public void requiredUpdate() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            Dialog sheet = resume(manifest(132, 140, 0, sha(APK)), server);
            assertEquals("NORAVO update required", text(sheet, R.id.update_title));
            assertEquals(View.GONE, sheet.findViewById(R.id.update_later).getVisibility());
            assertFalse(shadowOf(sheet).isCancelable());
            assertEquals(132, prefs.getInt("requiredCode", 0));
        } finally {
            server[0].close();
        }
    }

    @Test
    public void checkForUpdateFromThePage() throws Exception {
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
        try (UpdateServer server = new UpdateServer(manifest(132, 0, 100, sha(APK)), APK)) {
            controller.setup().get().getBridge().postMessage("{\"pluginId\":\"ValraroShell\",\"methodName\":\"checkForUpdate\","
                    + "\"options\":{\"prompt\":true},\"callbackId\":\"u1\"}");
            settle();
        }
        String answer = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"available\":true") && answer.contains("\"versionCode\":132"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rolloutZeroShowsNoOptionalUpdate() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            assertNull(resume(manifest(132, 0, 0, sha(APK)), server));
        } finally {
            server[0].close();
        }
    }

    private String download(String sha) throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            Dialog sheet = resume(manifest(132, 0, 100, sha), server);
            sheet.findViewById(R.id.update_now).performClick();
            assertEquals(View.GONE, sheet.findViewById(R.id.update_now).getVisibility());
            assertEquals("Downloading update…", text(sheet, R.id.update_status));
            settle();
            assertEquals(1, server[0].apkDownloads.get());
            assertEquals(100, ((ProgressBar) sheet.findViewById(R.id.update_progress)).getProgress());
            assertFalse(sheet.isShowing());
            assertFalse(UpdateManager.dialogShowing);
            assertFalse(new File(controller.get().getCacheDir(), "updates/valraro-update.apk").exists());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return shadowOf(alert).getMessage().toString();
        } finally {
            server[0].close();
        }
    }

    @Test
    public void downloadWithWrongChecksum() throws Exception {
        assertEquals("Could not download the update. Check your connection.", download(sha("other bytes".getBytes())));
    }

    /**
     * Size and SHA-256 pass; Robolectric's PackageManager cannot read an archive's signers (it
     * returns null for GET_SIGNING_CERTIFICATES), so verifyApk rejects it here as a device would
     * reject a foreign APK.
     */
    @Test
    public void goodDownloadReachesTheSignerCheck() throws Exception {
        assertEquals("File rejected: its signature does not match the official app.", download(sha(APK)));
    }

    @Test
    public void downloadedScreenInstalls() throws Exception {
        MainActivity activity = controller.get();
        View view = LayoutInflater.from(activity).inflate(R.layout.valraro_update_sheet, null, false);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(view);
        dialog.show();
        ProgressDialogViews views = new ProgressDialogViews(activity, dialog, view, new ResetRunnable(0));
        File apk = new File(activity.getCacheDir(), "updates/valraro-update.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(APK);
        }
        new e_2(activity, null, views, false, apk, 1).run();
        assertEquals("Downloaded and checked ✓ now install it", views.status.getText().toString());
        assertEquals(4, views.guide.getChildCount());
        Button install = views.installButton;
        assertEquals(View.VISIBLE, install.getVisibility());

        // Installs from this app not allowed yet: the settings screen is offered.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        install.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        install.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.valraro.app.fileprovider/updates/valraro-update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void manifestOutsideTheRulesIsRejected() throws Exception {
        String good = manifest(132, 0, 100, sha(APK));
        assertEquals(100, UpdateManager.parseManifest(good.replace("\"rollout\":100", "\"rollout\":150")).rollout);
        String[] bad = {
                good.replace("https://noravo", "http://noravo"),
                good.replace("noravo.example", "noravo.example.evil"),
                good.replace("noravo.example/", "noravo.example:8443/"),
                good.replace("android/valraro", "android/../valraro"),
                good.replace(".apk\"", ".apk?x=1\""),
                good.replace(sha(APK), "abc"),
                good.replace("\"size\":" + APK.length, "\"size\":157286401"),
        };
        for (String body : bad) {
            try {
                UpdateManager.parseManifest(body);
                throw new AssertionError("accepted " + body);
            } catch (IllegalArgumentException expected) {
                assertEquals("invalid_manifest", expected.getMessage());
            }
        }
    }
}
