/*
 * Runs UpdateManager's self-update flow inside MainActivity against UpdateServer, which serves a
 * JSON update manifest and an APK built once for the class with aapt and jarsigner. Before each
 * test the static sheet flag and language are reset, a MainActivity controller is built without
 * being started, and the valraro_updater preferences are opened, where the check keeps lastCheck,
 * requiredCode and lastShownDay. resume() starts the activity so onResume runs the check, then
 * settle() waits on UpdateManager.executor and flushes the main looper before the sheet is
 * inspected. Download tests also give the PackageManager shadow what the device would read from
 * the saved file, so the signer check can be exercised.
 */
package com.valraro.app;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import standin.UpdateServer;

/** The self-update runs: check on resume, decision, sheet, download, verify, downloaded screen, install. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /** A real APK of this package (version 132), built by aapt and signed with the stand-in key. */
    private static byte[] APK;
    /**
     * Built in setUp but started only by resume() or by a test itself.
     */
    private ActivityController<MainActivity> controller;
    private SharedPreferences prefs;

    @BeforeClass
    public static void buildApk() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // Declares versionCode 132, one above the installed 131 that checkForUpdateFromThePage
        // expects.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.valraro.app\" android:versionCode=\"132\" android:versionName=\"1.3.2\"><application/></manifest>");
        File apk = new File(dir, "update.apk");
        // aapt needs the framework resources to resolve the android: attributes; run fails the
        // test with the tool's output on a nonzero exit.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath());
        // Signs with the standin alias of the PKCS12 file; standInKey() loads the same certificate
        // so the installed signature can be made to match.
        run("jarsigner", "-keystore", "stubs/standin/standin.p12", "-storetype", "PKCS12", "-storepass", "standin",
                "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", apk.getPath(), "standin");
        APK = Files.readAllBytes(apk.toPath());
    }

    private static void run(String... command) throws Exception {
        // Merging stderr into stdout and reading all output before waitFor keeps the process from
        // blocking on a full pipe and puts every message in the log.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes());
        // The log is the failure message, so a tool error shows its output.
        assertEquals(log, 0, process.waitFor());
    }

    /**
     * How the device reads the downloaded APK. Robolectric's PackageManager can't read an
     * archive's signers (its verifier needs native zip code), so the archive is parsed as the
     * device parses it less the signers, and its signer is the certificate the JDK verifies in
     * it; the installed app is signed by {@code installed}.
     */
    private static void deviceReads(Context context, Signature installed) throws Exception {
        File copy = File.createTempFile("read", ".apk");
        Files.write(copy.toPath(), APK);
        PackageManager packages = context.getPackageManager();
        // The archive is parsed from a temporary copy because getPackageArchiveInfo reads a file
        // path.
        PackageInfo archive = packages.getPackageArchiveInfo(copy.getPath(), 0);
        try (JarFile jar = new JarFile(copy, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A verifying JarFile reports an entry's code signers only after the entry has been
            // read to its end.
            jar.getInputStream(entry).readAllBytes();
            // The first certificate of the signer's path is the certificate that signed the APK.
            archive.signingInfo = signedBy(new Signature(
                    entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
        // The archive info is registered for the path the download is saved to, the same path the
        // install intent points at.
        String path = new File(context.getCacheDir(), "updates/valraro-update.apk").getAbsolutePath();
        shadowOf(packages).setPackageArchiveInfo(path, archive);
        // The installed package gets the given signature, so passing another one makes the two
        // signers differ.
        shadowOf(packages).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signedBy(installed);
    }

    private static SigningInfo signedBy(Signature signature) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {signature});
        return info;
    }

    /**
     * Same keystore, password and alias as the jarsigner call, so this certificate equals the
     * APK's signer.
     */
    private static Signature standInKey() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        return new Signature(keys.getCertificate("standin").getEncoded());
    }

    @Before
    public void setUp() {
        // Clears the static sheet flag and sets English, which the title, version and status texts
        // asserted below expect.
        UpdateManager.dialogShowing = false;
        MainActivity.languageCode = "en";
        controller = Robolectric.buildActivity(MainActivity.class);
        prefs = controller.get().getSharedPreferences("valraro_updater", Context.MODE_PRIVATE);
    }

    /**
     * code is compared with the installed 131, min is minVersionCode, rollout a percentage; size
     * is the real APK length, and the test expects the notes text to appear as two rows.
     */
    private static String manifest(int code, int min, int rollout, String sha) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.3.2\",\"url\":\"https://noravo.example/downloads/android/valraro-1.3.2.apk\","
                + "\"sha256\":\"" + sha + "\",\"size\":" + APK.length + ",\"minVersionCode\":" + min + ",\"rollout\":" + rollout
                + ",\"notes\":{\"en\":\"Faster; Fixes\"}}";
    }

    private static String sha(byte[] bytes) throws Exception {
        // Uses UpdateManager.toHex so the hash has the same format the app compares against.
        return UpdateManager.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Waits for the update thread, then runs what it posted to the main thread. */
    private static void settle() throws Exception {
        // An empty task on the update executor is the barrier for the check or download in
        // progress; idling then runs what it posted to the main thread.
        UpdateManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity (its onResume runs the check) against the stand-in update server. */
    private Dialog resume(String manifest, UpdateServer[] server) throws Exception {
        // The server is created before setup so it is listening when onResume runs the check, and
        // kept in the array so the caller can close it in finally even when assertions fail.
        server[0] = new UpdateServer(manifest, APK);
        controller.setup();
        settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or it was dismissed.
        return sheet != null && sheet.isShowing() ? sheet : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void noUpdate() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        // A stale requiredCode of 140 must be cleared when the manifest offers only the installed
        // 131.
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
            // The size is shown in MB with one decimal; the tiny APK rounds to 0.0.
            assertEquals("Version 1.3.2 · 0.0 MB", text(sheet, R.id.update_version));
            assertEquals(2, ((LinearLayout) sheet.findViewById(R.id.update_notes)).getChildCount());
            assertTrue(shadowOf(sheet).isCancelable());
            sheet.findViewById(R.id.update_later).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(sheet.isShowing());
            assertFalse(UpdateManager.dialogShowing);
            // Later records today as lastShownDay in yyyy-MM-dd form.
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
            // A minimum of 140, above the installed 131, makes the update required even at rollout
            // 0: Later is hidden, the sheet cannot be cancelled and the offered 132 is saved as
            // requiredCode.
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
        // Sets lastCheck to now before launch; the dialog assertions below expect the launch to
        // show no sheet of its own.
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
        controller.setup();
        // prompt true lets the call open the sheet when an update is available; the answer comes
        // back under callback u1.
        String message = "{\"pluginId\":\"ValraroShell\",\"methodName\":\"checkForUpdate\",\"options\":{\"prompt\":true},\"callbackId\":\"u1\"}";
        // A build older than the installed 131 is no update, even with a minimum below it.
        try (UpdateServer server = new UpdateServer(manifest(120, 100, 100, sha(APK)), APK)) {
            controller.get().getBridge().postMessage(message);
            settle();
        }
        String answer = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"available\":false") && answer.contains("\"currentVersionCode\":131"));
        assertNull(ShadowDialog.getLatestDialog());
        try (UpdateServer server = new UpdateServer(manifest(132, 0, 100, sha(APK)), APK)) {
            controller.get().getBridge().postMessage(message);
            settle();
        }
        answer = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        // Against version 132 the answer reports the update with its versionCode and the sheet
        // opens.
        assertTrue(answer, answer.contains("\"available\":true") && answer.contains("\"versionCode\":132"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rolloutZeroShowsNoOptionalUpdate() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            // With rollout 0 and no minimum, no sheet is shown.
            assertNull(resume(manifest(132, 0, 0, sha(APK)), server));
        } finally {
            server[0].close();
        }
    }

    /**
     * Shared path for downloads that fail after the file is fetched once: the button hides, the
     * status reads downloading, progress reaches 100, the sheet closes, the saved file is deleted,
     * and the latest alert's message is returned.
     */
    private String download(String sha, Signature installed) throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            Dialog sheet = resume(manifest(132, 0, 100, sha), server);
            deviceReads(controller.get(), installed);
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
        // A hash of other bytes never matches the APK, and the user sees the same message as a
        // failed download.
        assertEquals("Could not download the update. Check your connection.", download(sha("other bytes".getBytes()), standInKey()));
    }

    @Test
    public void apkSignedByAnotherKeyIsRefused() throws Exception {
        // A three-byte signature cannot equal the APK's certificate, so the signer check refuses
        // the file.
        assertEquals("File rejected: its signature does not match the official app.",
                download(sha(APK), new Signature(new byte[] {1, 2, 3})));
    }

    @Test
    public void goodDownloadShowsTheDownloadedScreenAndInstalls() throws Exception {
        UpdateServer[] server = new UpdateServer[1];
        try {
            Dialog sheet = resume(manifest(132, 0, 100, sha(APK)), server);
            MainActivity activity = controller.get();
            deviceReads(activity, standInKey());
            sheet.findViewById(R.id.update_now).performClick();
            settle();
            assertEquals(1, server[0].apkDownloads.get());
            assertTrue(sheet.isShowing());
            // A verified download keeps the sheet open with the header hidden, four guide rows and
            // the file saved in the cache.
            assertEquals("Downloaded and checked ✓ now install it", text(sheet, R.id.update_status));
            assertEquals(View.GONE, sheet.findViewById(R.id.update_header).getVisibility());
            assertEquals(4, ((LinearLayout) sheet.findViewById(R.id.update_guide)).getChildCount());
            assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "updates/valraro-update.apk").toPath()));
            Button install = sheet.findViewById(R.id.update_install);
            assertEquals(View.VISIBLE, install.getVisibility());
            assertEquals("Install now", install.getText().toString());

            // Installs from this app not allowed yet: the settings screen is offered.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            install.performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            install.performClick();
            // Once allowed, Install views the APK through the FileProvider content URI with a read
            // grant, so the installer can open the file in the app's private cache.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("content://com.valraro.app.fileprovider/updates/valraro-update.apk", intent.getDataString());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally {
            server[0].close();
        }
    }

    @Test
    public void manifestOutsideTheRulesIsRejected() throws Exception {
        String good = manifest(132, 0, 100, sha(APK));
        // A rollout of 150 is clamped to 100 rather than rejected.
        assertEquals(100, UpdateManager.parseManifest(good.replace("\"rollout\":100", "\"rollout\":150")).rollout);
        // Each entry changes one field of a good manifest: plain http, another host, an explicit
        // port, a path with .., a query string, a short hash, and a size of 150 × 1048576 + 1
        // bytes.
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
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test when a bad manifest is accepted.
                throw new AssertionError("accepted " + body);
            } catch (IllegalArgumentException expected) {
                // Every rejection carries the same invalid_manifest message.
                assertEquals("invalid_manifest", expected.getMessage());
            }
        }
    }
}
