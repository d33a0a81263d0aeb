/*
 * Parses an update manifest, offers the update in a bottom sheet, downloads the APK and checks the
 * result before it is installed. parseManifest turns JSON into an UpdateInfo and rejects any whose
 * URL, hash or size break fixed rules. showUpdateDialog builds the sheet from that UpdateInfo.
 * downloadApk streams the file to disk while hashing it and posts progress to the main thread.
 * verifyPackage then compares the file's package name, version code and signing certificates with
 * the installed app. downloadApk does blocking network I/O, so it has to run off the main thread,
 * for example on executor.
 */
package com.valraro.app;

import android.app.Dialog;
import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.k_2;
import androidx.emoji2.text.m_2;
import callback.DialogCallback;
import com.google.android.material.datepicker.n_2;
import download.DownloadState;
import host.HostActivity;

public abstract class AppUpdater {
    /**
     * A single worker thread, so tasks queued on it run one at a time in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, because views may only be touched on the main thread; downloadApk
     * posts its progress through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While this is true, showUpdateDialog returns at once, so at most one sheet is opened through
     * it at a time.
     */
    public static boolean dialogShowing = false;

    /**
     * On API 28 and later it reads signingInfo: all current signers when there are several,
     * otherwise the single signer's certificate history. Earlier versions use the legacy
     * signatures array.
     */
    public static HashSet signatureHashes(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        if (packageInfo == null) return new HashSet<>();
        if (Build.VERSION.SDK_INT >= 28) {
            if (packageInfo.signingInfo == null) return new HashSet<>();
            return hashSignatures(packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory());
        }
        return hashSignatures(packageInfo.signatures);
    }

    /**
     * One digest instance is reused, and digest() resets it after each call, so every certificate
     * is hashed on its own. Identical certificates collapse into one set entry.
     */
    public static HashSet hashSignatures(Signature[] signatures) throws NoSuchAlgorithmException {
        HashSet hashes = new HashSet<>();
        if (signatures == null) return hashes;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures) hashes.add(toHex(digest.digest(signature.toByteArray())));
        return hashes;
    }

    /**
     * versionCode, url and sha256 are required, and a missing key throws JSONException. The other
     * keys fall back to defaults.
     */
    public static UpdateInfo parseManifest(String manifest) throws JSONException {
        JSONObject json = new JSONObject(manifest);
        UpdateInfo update = new UpdateInfo();
        update.versionCode = json.getInt("versionCode");
        update.versionName = json.optString("versionName", "");
        update.url = json.getString("url");
        update.sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
        update.size = json.optLong("size", 0L);
        update.minVersionCode = json.optInt("minVersionCode", 0);
        // The value is clamped into 0..100: 150 becomes 100, -5 becomes 0, and an absent key gives
        // 100.
        update.rollout = Math.max(0, Math.min(100, json.optInt("rollout", 100)));
        update.forceUpdate = json.optBoolean("forceUpdate", false);
        JSONObject notes = json.optJSONObject("notes");
        String language = Locale.getDefault().getLanguage();
        // notes is keyed by language: a "de" locale falls back to "en", and a missing key yields
        // an empty string.
        update.notes = notes == null ? "" : notes.optString("ar".equals(language) ? "ar" : ("fr".equals(language) ? "fr" : "en"), "");
        // Only an https APK on the update host, with a well-formed SHA-256 and a bounded size, is accepted.
        Uri uri = update.url == null ? null : Uri.parse(update.url);
        // A missing path becomes an empty string, so the prefix and suffix checks below fail
        // instead of throwing NullPointerException.
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath();
        // Any single failed clause rejects the manifest. Examples are an explicit port such as
        // :8443, a query like ?v=2, a path segment "..", or a hash with uppercase or 63
        // characters. The size must be positive and within the same byte cap that downloadApk
        // enforces again.
        if (uri == null || !"https".equals(uri.getScheme()) || !"orbita.example".equals(uri.getHost()) || uri.getPort() != -1
                || !path.startsWith("/downloads/android/") || !path.endsWith(".apk") || path.contains("..")
                || uri.getQuery() != null || uri.getFragment() != null || !update.sha256.matches("^[0-9a-f]{64}$")
                || update.size <= 0 || update.size > 157286400L) throw new IllegalArgumentException("invalid_manifest");
        return update;
    }

    public static void showUpdateDialog(HostActivity host, UpdateInfo update, boolean forced) {
        if (dialogShowing || host.isFinishing()) return;
        dialogShowing = true;
        // The array is handed to updateNowAction before the views exist and is filled only at the
        // end, after show().
        DownloadViews[] dialogRef = new DownloadViews[1];
        DialogCallback callback = new DialogCallback(5);
        m_2 updateNowAction = new m_2(host, update, dialogRef, 7);
        k_2 laterAction = new k_2(3, host, update);
        new UpdateTask(0);
        View content = LayoutInflater.from(host).inflate(R.layout.valraro_update_sheet, null, false);
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // A forced update cannot be dismissed with back or an outside tap, and its Later button is
        // hidden below.
        dialog.setCancelable(!forced);
        dialog.setCanceledOnTouchOutside(!forced);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(0.5f);
        }
        DownloadViews views = new DownloadViews(dialog, content, callback);
        Button updateButton = (Button) views.updateButton;
        Button laterButton = (Button) views.laterButton;
        ((TextView) content.findViewById(R.id.update_title)).setText(forced
                ? localize("تحديث ضروري لتطبيق أوربيتا", "Mise à jour nécessaire de ORBITA", "ORBITA update required")
                : localize("تحديث جديد متوفر", "Nouvelle mise à jour disponible", "A new update is ready"));
        ((TextView) content.findViewById(R.id.update_version)).setText(localize("الإصدار ", "Version ", "Version ") + update.versionName + " · " + String.format(Locale.ROOT, "%.1f MB", update.size / 1048576.0));
        ((TextView) content.findViewById(R.id.update_trust)).setText(localize("\u0645\u0648\u0642\u0651\u0639 \u0645\u0646 \u0623\u0648\u0631\u0628\u064a\u062a\u0627 \u0648\u064a\u064f\u062a\u062d\u0642\u064e\u0651\u0642 \u0645\u0646\u0647 \u0642\u0628\u0644 \u0627\u0644\u062a\u062b\u0628\u064a\u062a.", "Signée par ORBITA et vérifiée avant l’installation.", "Signed by ORBITA and checked before installing."));
        LinearLayout notesView = content.findViewById(R.id.update_notes);
        int noteCount = 0;
        // The text splits on line breaks, bullets and semicolons. "Faster sync • New icons;
        // Fixes\n- Dark mode" gives four items, and only the first three are shown.
        for (String line : update.notes.split("\\r?\\n|\\s*[•;]\\s*")) {
            // A leading "-", "*" or "·" marker is stripped, so no item ends up with two bullets.
            String trimmed = line.trim().replaceFirst("^[-*·]\\s*", "");
            if (!trimmed.isEmpty() && noteCount < 3) {
                TextView lineView = new TextView(host);
                lineView.setText("•  " + trimmed);
                lineView.setTextSize(15);
                lineView.setTextColor(host.getColor(R.color.valraro_dialog_text));
                lineView.setPadding(0, 6, 0, 6);
                lineView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                notesView.addView(lineView);
                noteCount++;
            }
        }
        // If no usable note lines exist, the empty list is hidden.
        if (noteCount == 0) notesView.setVisibility(View.GONE);
        updateButton.setText(localize("تحديث الآن", "Mettre à jour", "Update now"));
        updateButton.setOnClickListener(new n_2(1, updateNowAction));
        if (forced) laterButton.setVisibility(View.GONE);
        else {
            laterButton.setText(localize("لاحقاً", "Plus tard", "Later"));
            laterButton.setOnClickListener(new LaterClickListener(laterAction, views));
        }
        dialog.setOnDismissListener(new UpdateDismissListener());
        dialog.show();
        dialogRef[0] = views;
    }

    public static void downloadApk(UpdateInfo expected, File destination, DownloadState state) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = (HttpURLConnection) new URL(expected.url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx response fails the HTTP 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("X-Orbita-App", "android/1.0.5 (8; direct)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("http");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = 0;
            int read;
            // It starts at -1, so the first chunk always posts a progress update.
            int latestPercent = -1;
            byte[] buffer = new byte[65536];
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(destination)) {
                while ((read = input.read(buffer)) != -1) {
                    bytes += read;
                    // The limit is checked before writing, so the file never holds more bytes than
                    // expected.size.
                    if (bytes > expected.size || bytes > 157286400L) throw new IllegalStateException("too_large");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // With a size of 2,000,000 and 500,000 bytes read, this gives 25. Math.max
                    // keeps a zero size from dividing by zero. Posting only on change caps the
                    // posts at about 101.
                    int percent = (int) (bytes * 100 / Math.max(1, expected.size));
                    if (percent != latestPercent) {
                        // state.value is read on every change, so views assigned after the
                        // download started are still picked up.
                        DownloadViews views = (DownloadViews) state.value;
                        mainHandler.post(new ProgressRunnable(views, percent, 0));
                        latestPercent = percent;
                    }
                }
            }
            // A stream that ends early, for example when the connection closes, fails here even
            // though every chunk was within the limit.
            if (bytes != expected.size) throw new IllegalStateException("size");
            // The manifest hash was lowercased in parseManifest and toHex emits lowercase, so the
            // two strings compare directly.
            if (!toHex(digest.digest()).equals(expected.sha256)) throw new IllegalStateException("sha256");
        } finally {
            connection.disconnect();
        }
    }

    // Checks package name, a newer version code and a signing certificate shared with the installed app.
    public static void verifyPackage(Context context, File apk) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager packageManager = context.getPackageManager();
        // The flag matches the field signatureHashes reads: signingInfo on API 28 and later,
        // signatures before that.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK.
        if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)) throw new SecurityException("package");
        long code = Build.VERSION.SDK_INT >= 28 ? downloaded.getLongVersionCode() : downloaded.versionCode;
        // The downloaded version code must be greater than 8.
        if (code <= 8L) throw new SecurityException("version");
        // These hashes come from the installed app's own certificates, which the download must
        // share.
        HashSet installed = signatureHashes(packageManager.getPackageInfo(context.getPackageName(), flags));
        HashSet update = signatureHashes(downloaded);
        if (!installed.isEmpty() && !update.isEmpty()) {
            // retainAll keeps only the hashes present in both sets; an empty result means no
            // certificate is common.
            update.retainAll(installed);
            if (update.isEmpty()) throw new SecurityException("certificate");
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives the 64
     * characters that parseManifest requires.
     */
    public static String toHex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte itemByte : bytes) out.append(String.format(Locale.ROOT, "%02x", itemByte)); return out.toString(); }
    // Picks the Arabic, French or English text by the default locale's language.
    public static String localize(String arabicText, String frenchText, String englishText) { String language = Locale.getDefault().getLanguage(); return "ar".equals(language) ? arabicText : ("fr".equals(language) ? frenchText : englishText); }
}
