/*
 * Checks, downloads and vets app updates, and shows the update sheet. parseManifest turns a JSON
 * body into an UpdateInfo and throws unless its APK URL, SHA-256 and size fall inside fixed
 * bounds. downloadApk streams that URL to a file, caps the bytes at the declared size, then
 * compares the final length and digest. verifyApk has PackageManager read the saved archive and
 * requires the same package, a version code above 131 and, when both sides report signers, one
 * shared signer hash. showUpdateDialog builds a localized bottom sheet and uses the shared static
 * dialogShowing flag to block a second sheet; all text goes through currentLanguage, which prefers
 * MainActivity.languageCode over the system locale.
 */
package com.valraro.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses and validates the update manifest, downloads and verifies the APK
 * and shows the update sheet.
 */
public abstract class UpdateManager {

    /**
     * 150 MiB, that is 157,286,400 bytes; it caps both the size a manifest may declare and the
     * bytes actually read during a download.
     */
    static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    /**
     * One background thread, so tasks given to it run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; downloadApk posts progress through it so that view work runs on
     * the main thread, not the download thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by showUpdateDialog before the sheet is built; while it is true, later calls return at
     * once, so only one sheet shows at a time.
     */
    public static boolean dialogShowing = false;

    // ---- Check --------------------------------------------------------------

    /**
     * Fetches the manifest on the calling thread (MainActivity runs this on executor) and hands
     * the result, on the main thread, to CallbackAdapter.onResult, which decides whether the sheet
     * shows; prefs are the valraro_updater preferences.
     */
    public static void check(MainActivity activity, SharedPreferences prefs) {
        new UpdateCheckRunnable(new CallbackAdapter(0, activity, prefs), 0).run();
    }

    // ---- Parse --------------------------------------------------------------

    /** Parses the manifest; anything outside the allowed APK location, hash or size is rejected. */
    public static UpdateInfo parseManifest(String body) throws org.json.JSONException {
        final org.json.JSONObject json = new org.json.JSONObject(body);
        final UpdateInfo info = new UpdateInfo();
        // getInt and getString throw JSONException when versionCode, url or sha256 is absent; the
        // other fields fall back to defaults.
        info.versionCode = json.getInt("versionCode");
        info.versionName = json.optString("versionName", "");
        info.url = json.getString("url");
        // Lowercased so it can be compared directly with toHex output, which is always lowercase.
        info.sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
        // A missing size gives 0, which fails the size check below, so the field is required in
        // practice.
        info.size = json.optLong("size", 0);
        info.minVersionCode = json.optInt("minVersionCode", 0);
        // Clamped to 0..100 and 100 when absent; for example 150 becomes 100 and -5 becomes 0.
        info.rollout = Math.max(0, Math.min(100, json.optInt("rollout", 100)));
        info.forceUpdate = json.optBoolean("forceUpdate", false);
        final org.json.JSONObject notes = json.optJSONObject("notes");
        if (notes != null) {
            info.notesAr = notes.optString("ar", "");
            info.notesFr = notes.optString("fr", "");
            info.notesEn = notes.optString("en", "");
        } else {
            // Without a notes object, all three language notes become empty strings.
            info.notesAr = info.notesFr = info.notesEn = "";
        }

        final Uri manifestUrl = info.url == null ? null : Uri.parse(info.url);
        // An empty path fails the prefix check below.
        final String apkPath = manifestUrl == null || manifestUrl.getPath() == null
                ? ""
                : manifestUrl.getPath();
        if (
                manifestUrl == null
                        || !"https".equals(manifestUrl.getScheme())
                        || !"noravo.example".equals(manifestUrl.getHost())
                        || manifestUrl.getPort() != -1
                        || !apkPath.startsWith("/downloads/android/")
                        || !apkPath.endsWith(".apk")
                        || apkPath.contains("..")
                        || manifestUrl.getQuery() != null
                        || manifestUrl.getFragment() != null
                        || !info.sha256.matches("^[0-9a-f]{64}$")
                        || info.size <= 0
                        || info.size > MAX_APK_BYTES
        ) {
            // Unchecked, so a caller that catches only JSONException will not catch a rejected
            // manifest.
            throw new IllegalArgumentException("invalid_manifest");
        }
        return info;
    }

    // ---- Versions + signatures --------------------------------------------

    public static HashSet<String> signingHashes(PackageInfo packageInfo)
            throws NoSuchAlgorithmException {
        // Returns the SHA-256 hex of each signer certificate, or an empty set when no signing data
        // is present. From API 28 it reads signingInfo: the current signers when there are
        // several, otherwise the whole rotation history, so any key in that lineage can match.
        if (packageInfo == null) return new HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) return new HashSet<>();
            return hashSignatures(packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory());
        }
        // Before API 28 only the legacy signatures array is available.
        return hashSignatures(packageInfo.signatures);
    }

    // ---- Download + verify ------------------------------------------------

    /**
     * Streams the APK into {@code file} while hashing it and posts percent
     * progress to the main thread; fails on a wrong size or SHA-256.
     */
    public static void downloadApk(UpdateInfo info, File file, DownloadProgress progress)
            throws IOException, NoSuchAlgorithmException {
        // info.url has already passed the checks in parseManifest.
        final HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // With redirects off, a 3xx reply cannot lead to another host; it fails the HTTP_OK
            // check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-Valraro-App", "android/1.3.1 (131; direct)");
            // getResponseCode sends the request; any status other than 200 aborts before a file is
            // opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("http");
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(file)
            ) {
                // Read in 64 KiB chunks.
                byte[] chunk = new byte[65536];
                int lastPercent = -1;
                int read;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    // Checked before the chunk is hashed or written, so the download stops as soon
                    // as the running total passes the declared size; bytes already written stay in
                    // the file.
                    if (total > info.size || total > MAX_APK_BYTES) {
                        throw new IllegalStateException("too_large");
                    }
                    digest.update(chunk, 0, read);
                    output.write(chunk, 0, read);
                    // Percent of the declared size, e.g. 5,000,000 of 20,000,000 bytes gives 25;
                    // Math.max keeps the divisor at least 1.
                    final int percent = (int) (100L * total / Math.max(1L, info.size));
                    // Only a change in percent is posted, so at most about 101 main-thread posts
                    // per download.
                    if (percent != lastPercent) {
                        final ProgressDialogViews views = progress.views;
                        // The posted task runs on the main thread.
                        mainHandler.post(new UiDispatchTask(views, percent, 0));
                        lastPercent = percent;
                    }
                }
            }
            // Catches a stream that ended early, which the loop alone would accept.
            if (total != info.size) {
                throw new IllegalStateException("size");
            }
            // Both sides are lowercase hex, so plain string equality is enough.
            if (!toHex(digest.digest()).equals(info.sha256)) {
                throw new IllegalStateException("sha256");
            }
        } finally {
            // In finally, so the connection is released on success and on every thrown check.
            connection.disconnect();
        }
    }

    /** PackageManager-verify BEFORE installing: identical package, an
     *  overlapping signer and a version code newer than this build. */
    public static void verifyApk(Context context, File apk)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // Checks run in order: package name, then version code, then signer overlap; the first
        // failure throws SecurityException.
        final PackageManager packageManager = context.getPackageManager();
        // API 28 and up need GET_SIGNING_CERTIFICATES to fill signingInfo; older releases use
        // GET_SIGNATURES.
        final int packageFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        final PackageInfo apkInfo = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(),
                packageFlags
        );
        // getPackageArchiveInfo returns null when the file cannot be read as a package.
        if (apkInfo == null || !context.getPackageName().equals(apkInfo.packageName)) {
            throw new SecurityException("package");
        }
        // getLongVersionCode exists only from API 28; older releases expose the int field.
        final long longVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? apkInfo.getLongVersionCode()
                : apkInfo.versionCode;
        // 131 is the version code of this build.
        if (longVersion <= 131L) {
            throw new SecurityException("version");
        }
        // Read with the same flags as the archive so both hash sets come from the same kind of
        // signing data.
        final PackageInfo installedInfo = packageManager.getPackageInfo(
                context.getPackageName(),
                packageFlags
        );
        final HashSet<String> installed = signingHashes(installedInfo);
        final HashSet<String> downloaded = signingHashes(apkInfo);
        // If either set is empty the signer comparison is skipped and the method returns normally.
        if (!installed.isEmpty() && !downloaded.isEmpty()) {
            // retainAll leaves the intersection: installed {A} with downloaded {A, B} leaves {A}
            // and passes; downloaded {B} leaves nothing and throws.
            downloaded.retainAll(installed);
            if (downloaded.isEmpty()) {
                throw new SecurityException("certificate");
            }
        }
    }

    /**
     * One MessageDigest serves the whole loop because digest() resets it after each call; a null
     * array yields an empty set.
     */
    public static HashSet<String> hashSignatures(Signature[] signatures)
            throws NoSuchAlgorithmException {
        final HashSet<String> hashes = new HashSet<>();
        if (signatures == null) return hashes;
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) {
            hashes.add(toHex(digest.digest(signature.toByteArray())));
        }
        return hashes;
    }

    /**
     * Each byte becomes two lowercase hex digits; %02x formats a negative byte as unsigned, so -1
     * gives "ff". A 32-byte SHA-256 result gives 64 characters, the length parseManifest requires.
     */
    public static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    // ---- UI ----------------------------------------------------------------

    /** Shows the bottom update sheet; a forced update cannot be dismissed
     * and has no Later button. */
    public static void showUpdateDialog(Activity host, UpdateInfo info, boolean isForced) {
        // No-op when a sheet is already up or the host activity is finishing.
        if (dialogShowing || host.isFinishing()) return;
        dialogShowing = true;

        // A one-element holder so onUpdateNow, created before the views exist, can read them once
        // they are stored at the end.
        final ProgressDialogViews[] active = new ProgressDialogViews[1];
        final ResetRunnable onLater = new ResetRunnable(0);
        final UpdateWorker onUpdateNow = new UpdateWorker(host, info, active, isForced, 1);
        new ResetRunnable(0);
        final View view = LayoutInflater.from(host)
                .inflate(R.layout.valraro_update_sheet, null, false);
        final Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // For a forced update, neither the back key nor a tap outside closes the sheet.
        dialog.setCancelable(!isForced);
        dialog.setCanceledOnTouchOutside(!isForced);
        final Window window = dialog.getWindow();
        if (window != null) {
            // Transparent background so the layout draws its own shape; full width, height wraps
            // the content, anchored to the bottom, with 50% dim behind it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.5f);
        }

        final ProgressDialogViews refs = new ProgressDialogViews(host, dialog, view, onLater);
        final Button updateButton = refs.updateButton;
        final Button laterButton = refs.laterButton;

        ((TextView) view.findViewById(R.id.update_title)).setText(localized(
                isForced
                        ? "تحديث ضروري لتطبيق نورافو"
                        : "تحديث جديد متوفر",
                isForced
                        ? "Mise à jour nécessaire de NORAVO"
                        : "Nouvelle mise à jour disponible",
                isForced
                        ? "NORAVO update required"
                        : "A new update is ready"
        ));
        ((TextView) view.findViewById(R.id.update_version)).setText(localized(
                "الإصدار ",
                "Version ",
                "Version "
        ) + info.versionName + " · " + String.format(Locale.ROOT, "%.1f MB", info.size / 1_048_576d));
        ((TextView) view.findViewById(R.id.update_trust)).setText(localized(
                "\u0645\u0648\u0642\u0651\u0639 \u0645\u0646 \u0646\u0648\u0631\u0627\u0641\u0648 \u0648\u064a\u064f\u062a\u062d\u0642\u064e\u0651\u0642 \u0645\u0646\u0647 \u0642\u0628\u0644 \u0627\u0644\u062a\u062b\u0628\u064a\u062a.",
                "Signée par NORAVO et vérifiée avant l\u2019installation.",
                "Signed by NORAVO and checked before installing."
        ));

        final LinearLayout notesLayout = view.findViewById(R.id.update_notes);
        // Picks the notes for the current language and falls back to the Arabic notes when those
        // are null or empty.
        final String notes = "ar".equals(currentLanguage())
                ? info.notesAr
                : "fr".equals(currentLanguage()) ? info.notesFr : info.notesEn;
        final String visibleNotes = notes != null && !notes.isEmpty() ? notes : info.notesAr;
        int shown = 0;
        // At most three non-empty note lines are shown as bullets.
        for (String raw : visibleNotes.split("\\r?\\n|\\s*[\u2022;]\\s*")) {
            // Lines are split on newlines, bullets or semicolons, then one leading -, * or · is
            // stripped; "Faster; Fixes\n- New look" gives "Faster", "Fixes" and "New look".
            final String clean = raw.trim().replaceFirst("^[-*\u00b7]\\s*", "");
            // Once three lines are shown, the remaining pieces are skipped rather than ending the
            // loop.
            if (clean.isEmpty() || shown >= 3) continue;
            TextView line = new TextView(host);
            line.setText("\u2022  " + clean);
            line.setTextSize(15);
            line.setTextColor(host.getColor(R.color.valraro_dialog_text));
            line.setPadding(0, 6, 0, 6);
            // The text direction follows the locale, so Arabic lines render right to left.
            line.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            notesLayout.addView(line);
            shown++;
        }
        // With no usable note lines, the notes area is removed from the layout.
        if (shown == 0) {
            notesLayout.setVisibility(View.GONE);
        }

        updateButton.setText(localized("تحديث الآن", "Mettre à jour", "Update now"));
        updateButton.setOnClickListener(new com.google.android.material.datepicker.UpdateSheetClickListener(1, onUpdateNow));

        // A forced sheet hides Later, so the update button is the only action left.
        if (isForced) {
            laterButton.setVisibility(View.GONE);
        } else {
            laterButton.setText(localized("لاحقاً", "Plus tard", "Later"));
            laterButton.setOnClickListener(new com.google.android.material.datepicker.UpdateSheetClickListener(3, refs));
        }

        dialog.setOnDismissListener(new AlertDismissListener());
        dialog.show();
        // Stored only after show(), so onUpdateNow sees the views through the holder from here on.
        active[0] = refs;
    }

    /**
     * An explicit app choice of ar, fr or en wins; otherwise the system language is used if it is
     * ar or fr, else en. For example, no app choice and a system language of "de" gives "en".
     */
    public static String currentLanguage() {
        final String value = MainActivity.languageCode;
        if ("ar".equals(value) || "fr".equals(value) || "en".equals(value)) {
            return value;
        }
        final String system = Locale.getDefault().getLanguage();
        return "ar".equals(system) || "fr".equals(system) ? system : "en";
    }

    /**
     * Returns the argument matching currentLanguage(), with en for anything other than ar or fr.
     */
    public static String localized(String ar, String fr, String en) {
        final String lang = currentLanguage();
        if ("ar".equals(lang)) return ar;
        if ("fr".equals(lang)) return fr;
        return en;
    }

}
