/*
 * Exposes native services to the shell's web app through a Capacitor plugin. On load it collects
 * device integrity signals into an IntegrityReport, builds an injected script from infoJson plus a
 * bundled hook file, and installs that script, an insets listener and a download listener on the
 * bridge WebView. Plugin methods then cover printing, saving files through the system document
 * picker, home-screen shortcuts, barcode scanning, courier tracking through
 * CourierLocationService, screen-capture blocking and update checks. Flows that wait on another
 * screen keep state between request and answer: printView holds the off-screen print view and
 * pendingFile holds bytes until saveFileResult runs. Permission, dialog and update answers reach
 * the private steps through the static relay methods near the end.
 */
package com.valraro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The native bridge for the shell web app: app info and integrity signals,
 *  print/save file commands, home-screen shortcuts, barcode scanning,
 *  courier tracking and update checks.
 *
 *  Native file handling is limited to user-confirmed print/save flows with
 *  strict MIME/name/size validation. */
@CapacitorPlugin(
    name = "ValraroShell",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class ValraroShellPlugin extends Plugin {

    // Holds the off-screen print WebView from creation until its onPageFinished handler clears it,
    // so the view stays referenced while it loads; handleOnDestroy also clears it.
    private WebView printView;
    // Decoded bytes waiting for the document picker; set by saveFile, taken and cleared by
    // saveFileResult. Only one pending save is held, so a later saveFile replaces earlier bytes.
    private byte[] pendingFile;
    // Built once in load and reused by both injection paths: document-start registration, or
    // evaluation on each page start.
    private String injectedScript;
    // Must be set before buildScript runs, because infoJson reads integrity.suspect and
    // integrity.signals without a null check.
    private IntegrityReport integrity;
    // 25 * 1024 * 1024 = 26,214,400 bytes, compared against the decoded length in saveFile.
    private static final int MAX_FILE_BYTES = 25 * 1024 * 1024;
    // 5 * 1024 * 1024 = 5,242,880, counted in Java chars rather than encoded bytes.
    private static final int MAX_HTML_CHARS = 5 * 1024 * 1024;

    // Order matters: the integrity report is built first, then the script (which embeds it through
    // infoJson), then the WebView setup that installs the script.
    @Override
    public void load() {
        // Integrity signals are collected on the device and reported to the
        // web app through getInfo().
        Context ctx = getContext();
        // Signals are added in the order the checks run, and that order is what the page sees in
        // ValraroApp.signals.
        List<String> signals = new ArrayList<>();
        // Set by signature mismatch, debuggable, root binary, test-keys and emulator checks; the
        // install-source check adds a signal without setting it.
        boolean suspect = false;

        // (1) Signature pin. SHA-256 of the signing certificate, hardcoded
        //     below (colon-separated uppercase hex, the format
        //     `keytool -list -v` prints). Empty means unconfigured: the
        //     signal is reported as such rather than as a mismatch.
        String pinnedSha256Raw = "49:08:B9:CC:9F:2A:62:A6:CC:D8:66:A1:87:A1:9A:C9:29:82:7A:7C:06:65:9D:6E:13:F3:B2:38:85:E7:F6:F2";
        // Normalised to the same form the digest loop produces: separators removed and uppercased,
        // so "ab:cd" becomes "ABCD" and matches the %02X output.
        String pinnedSha256 = pinnedSha256Raw.replace(":", "").replace(" ", "")
            .trim().toUpperCase(Locale.ROOT);
        // Starts true so an unconfigured pin does not also produce a mismatch signal.
        boolean signatureOk = true;
        if (pinnedSha256.isEmpty()) {
            signals.add("signature_unconfigured");
        } else {
            // Reset to false; only a signer whose digest matches sets it back to true.
            signatureOk = false;
            try {
                PackageManager pm = ctx.getPackageManager();
                Signature[] signers;
                // API 28 and later read SigningInfo; older releases fall back to the deprecated
                // signatures field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(
                        ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    // A null SigningInfo leaves signers null, so no digest is compared and the
                    // result is a mismatch.
                    if (packageInfo.signingInfo == null) {
                        signers = null;
                    } else {
                        // With several signers, the current APK signers are checked; with one, the
                        // rotation history is checked, so any certificate in that lineage can
                        // match the pin.
                        signers = packageInfo.signingInfo.hasMultipleSigners()
                            ? packageInfo.signingInfo.getApkContentsSigners()
                            : packageInfo.signingInfo.getSigningCertificateHistory();
                    }
                } else {
                    // Below API 28 only the deprecated GET_SIGNATURES flag is available.
                    @SuppressWarnings("deprecation")
                    android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(
                        ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                    @SuppressWarnings("deprecation")
                    Signature[] legacySigners = packageInfo.signatures;
                    signers = legacySigners;
                }
                if (signers != null) {
                    // One digest instance serves every signer, because digest() resets it after
                    // each call.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    for (Signature signer : signers) {
                        byte[] digest = md.digest(signer.toByteArray());
                        StringBuilder hex = new StringBuilder(digest.length * 2);
                        // For a byte argument %02X prints the unsigned value, so -1 becomes "FF"
                        // and 10 becomes "0A", giving 64 hex chars for SHA-256.
                        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02X", b));
                        // The first matching signer ends the loop; signers after it are not
                        // hashed.
                        if (hex.toString().equals(pinnedSha256)) {
                            signatureOk = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure (package lookup, digest algorithm) counts as a mismatch rather than
                // a pass.
                signatureOk = false;
            }
            if (!signatureOk) {
                signals.add("signature_mismatch");
                suspect = true;
            }
        }
        // The flag is read from the installed application info, so any build installed with
        // debuggable set reports this signal.
        if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            signals.add("debuggable_release");
            suspect = true;
        }

        // (2) Root: the usual su binary locations.
        boolean rooted = false;
        // Each configured path is checked for existence; the first one found ends the loop.
        for (String path : AppConfig.suBinaryPaths) {
            if (new File(path).exists()) { rooted = true; break; }
        }
        if (rooted) {
            signals.add("root_binary");
            suspect = true;
        }
        // Build.TAGS can be null, hence the guard before the substring test.
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            signals.add("test_keys");
            suspect = true;
        }

        // (3) Emulator: well-known build properties of emulator images.
        String fingerprint = Build.FINGERPRINT != null ? Build.FINGERPRINT.toLowerCase(Locale.ROOT) : "";
        // Each property is lowercased with a null fallback to "", so the tests below are
        // case-insensitive and cannot throw.
        String model = Build.MODEL != null ? Build.MODEL.toLowerCase(Locale.ROOT) : "";
        String hardware = Build.HARDWARE != null ? Build.HARDWARE.toLowerCase(Locale.ROOT) : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT.toLowerCase(Locale.ROOT) : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
        // A single match marks an emulator, for example hardware "ranchu" or a fingerprint
        // starting with "generic".
        boolean emulator = fingerprint.startsWith("generic")
            || fingerprint.contains("emulator")
            || fingerprint.contains("sdk_gphone")
            || model.contains("emulator")
            || model.contains("android sdk built for")
            || hardware.contains("goldfish")
            || hardware.contains("ranchu")
            || product.startsWith("sdk")
            || product.contains("vbox")
            || manufacturer.contains("genymotion");
        if (emulator) {
            signals.add("emulator");
            suspect = true;
        }

        // (4) Install source: only reported, it does not mark the app suspect.
        boolean viaPlay = false;
        // Any lookup failure leaves viaPlay false, so the not_from_play signal is still added.
        try {
            PackageManager pm = ctx.getPackageManager();
            String installer;
            // API 30 and later use getInstallSourceInfo; older releases use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String legacy = pm.getInstallerPackageName(ctx.getPackageName());
                installer = legacy;
            }
            // Only the Play Store installer package counts; a null installer, as for sideloaded or
            // adb installs, reports not_from_play.
            viaPlay = installer != null && installer.equals("com.android.vending");
        } catch (Exception ignored) {}
        if (!viaPlay) signals.add("not_from_play");

        // The report is a snapshot; no method in this class recomputes it, so getInfo and the
        // injected script both show the values from load.
        integrity = new IntegrityReport(signals, suspect);

        // readHooks returns "" when the asset cannot be read, so the injected script still defines
        // ValraroApp without hooks.
        injectedScript = buildScript() + readHooks();

        // The WebView setup below has to run on the UI thread.
        Runnable setup = () -> {
            WebView webView = getBridge().getWebView();
            // The adapter is given this plugin and the WebView, the same values applyWindowInsets
            // takes along with the view and insets.
            ViewCompat.setOnApplyWindowInsetsListener(webView, new CallbackAdapter(0, this, webView));
            // Document-start scripts run before any page script in the listed origins, so
            // ValraroApp exists before the page's own code reads it.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // The same two hosts that isOwnUrl accepts, so both injection paths reach the same
                // pages.
                Set<String> origins = new HashSet<>();
                origins.add("https://marketdesk.example");
                origins.add("https://www.marketdesk.example");
                WebViewCompat.addDocumentStartJavaScript(webView, injectedScript, origins);
            } else {
                // Without document-start scripts, inject as each own page starts.
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override
                    public void onPageStarted(WebView view) {
                        // The isOwnUrl check keeps the integrity info out of foreign pages; the
                        // script's early return covers a page that gets it twice.
                        if (isOwnUrl(view.getUrl())) view.evaluateJavascript(injectedScript, null);
                    }
                });
            }
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                Uri uri = Uri.parse(url);
                // Lowercased with a null fallback to "", so scheme comparisons are
                // case-insensitive and a URL without a scheme is dropped below.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
                // Own https URLs, blob and data go to the page; any other https URL opens in an
                // external app, and other schemes such as http are ignored.
                if (!isOwnUrl(url) && !"blob".equals(scheme) && !"data".equals(scheme)) {
                    // Foreign https downloads go to the system browser.
                    if ("https".equals(scheme)) {
                        try {
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception ignored) {}
                    }
                    return;
                }
                // Derives a name from Content-Disposition, then the URL, then the MIME type; the
                // page receives it as a suggestion.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // JSONObject.quote makes each value an escaped JS string literal, so quotes or
                // backslashes in a URL or file name cannot end the call early. The guard makes
                // this a no-op when the page defines no __valraroSaveUrl.
                webView.evaluateJavascript("window.__valraroSaveUrl&&window.__valraroSaveUrl("
                    + JSONObject.quote(url) + ","
                    + JSONObject.quote(fileName) + ","
                    + JSONObject.quote(mimeType == null ? "" : mimeType) + ");", null);
            });
        };
        // load may run on either thread; WebView calls must run on the main thread, so off-main
        // callers post the setup to the activity.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setup.run();
        } else {
            getActivity().runOnUiThread(setup);
        }
    }

    // Embeds the info snapshot as a literal object, freezes it, and defines ValraroApp as a
    // non-writable, non-configurable, non-enumerable property before announcing it with an event.
    // Freezing i.signals separately is needed because Object.freeze is shallow.
    private String buildScript() {
        // The early return makes a second injection into the same page a no-op. Because ValraroApp
        // is defined with configurable:false, a redefine would throw anyway, and the try would
        // swallow it.
        return "(function(){try{if(window.ValraroApp)return;"
            + "var i=" + infoJson().toString() + ";"
            // freeze so no page script can change the info after injection
            + "Object.freeze(i.signals);Object.freeze(i);"
            + "Object.defineProperty(window,'ValraroApp',{"
            + "value:i,writable:false,configurable:false,enumerable:false});"
            + "window.dispatchEvent(new Event('tchahitapp:ready'));"
            + "}catch(e){}})();";
    }

    // Reads the bundled hook file in 8 KB chunks and decodes it as UTF-8; any failure, including a
    // missing asset, yields an empty string so load carries on.
    private String readHooks() {
        try {
            try (InputStream in = getContext().getAssets().open("public/shell-hooks.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) out.write(buffer, 0, length);
                return "\n" + out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return "";
        }
    }

    // Every put can throw JSONException; the catch returns whatever keys were already set, so a
    // failure late in the list still yields platform, version and build.
    private JSONObject infoJson() {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", "android");
            // Keep "build" equal to the 131 used in resolveUpdateCheck.
            info.put("version", "1.3.1");
            // Kept in step with the 131 used in resolveUpdateCheck, so the page and the update
            // check agree on the current build.
            info.put("build", 131);
            // Reads the report built in load; called before load sets integrity, this would throw
            // outside the try block's handling of JSON errors.
            info.put("integrity", integrity.suspect ? "suspect" : "ok");
            info.put("signals", new JSONArray(integrity.signals));
            info.put("push", pushConfigured());
            info.put("distribution", "direct");
            info.put("selfUpdate", true);
            // Defaults to true when never set; setUsageCounts writes the same file and key.
            info.put("usageCounts",
                getContext().getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE)
                    .getBoolean("enabled", true));
            // Defaults to false until setOfflinePosReady stores a value in the same file and key.
            info.put("posOfflineReady",
                getContext().getSharedPreferences("valraro_shell", Context.MODE_PRIVATE)
                    .getBoolean("posOfflineReady", false));
        } catch (Exception ignored) {
            // Whatever was filled in so far is still returned.
        }
        return info;
    }

    // getIdentifier returns 0 when no string resource of that name exists in the package, so the
    // flag is true only when that resource is bundled.
    private boolean pushConfigured() {
        Context ctx = getContext();
        return ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName()) != 0;
    }

    // Drops parameters, trims and lowercases, then accepts only type/subtype: "Text/CSV;
    // charset=utf-8" gives "text/csv", while null or "../x" gives application/octet-stream.
    public static String cleanMime(String value) {
        String clean = value == null ? "" : value.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return clean.matches("^[a-z0-9.+-]+/[a-z0-9.+-]+$")
            ? clean
            : "application/octet-stream";
    }

    // Keeps letters, digits, dot, dash, underscore and space, replaces everything else with "_",
    // stops at 120 output chars, trims, then strips leading dots. "../a/b.pdf" becomes
    // ".._a_b.pdf" and then "_a_b.pdf"; "..." becomes empty and returns the fallback.
    public static String cleanName(String value, String fallback) {
        String raw = value == null ? "" : value;
        StringBuilder clean = new StringBuilder();
        // The 120 cap is checked before trimming, so the result can be shorter than 120 after trim
        // and dot stripping.
        for (int index = 0; index < raw.length() && clean.length() < 120; index++) {
            char ch = raw.charAt(index);
            clean.append(Character.isLetterOrDigit(ch) || ch == '.' || ch == '-'
                || ch == '_' || ch == ' ' ? ch : '_');
        }
        String safe = clean.toString().trim();
        while (safe.startsWith(".")) safe = safe.substring(1);
        return safe.isEmpty() ? fallback : safe;
    }

    // Accepts only https with one of two exact hosts, case-insensitively; a subdomain such as
    // a.marketdesk.example fails, while port, path and query are not compared.
    public static boolean isOwnUrl(String raw) {
        if (raw == null) return false;
        Uri uri = Uri.parse(raw);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(uri.getScheme())
            && ("marketdesk.example".equals(host) || "www.marketdesk.example".equals(host));
    }

    // Callers run this on the UI thread; it throws IllegalStateException when no print service
    // exists, which every caller turns into print_unavailable.
    private void startPrint(WebView view, String requestedTitle) {
        PrintManager printer =
            (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        if (printer == null) throw new IllegalStateException("print_unavailable");
        // The cleaned title serves both as the print job name and as the document name for the
        // adapter; an empty title falls back to "MARKETDESK".
        String title = cleanName(requestedTitle, "MARKETDESK");
        PrintAttributes attributes = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .build();
        printer.print(title, view.createPrintDocumentAdapter(title), attributes);
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        // Builds the info object on each call, so the two preference flags reflect their latest
        // stored values.
        try {
            // Reads preferences fresh on each call, unlike the snapshot embedded in
            // window.ValraroApp.
            call.resolve(JSObject.fromJSONObject(infoJson()));
        } catch (Exception e) {
            // Only a failure outside infoJson's own catch reaches this rejection.
            call.reject("unavailable");
        }
    }

    // Dropping both references lets the print view and the pending bytes be released; a save
    // answer arriving afterwards finds no bytes and reports saved:false.
    @Override
    public void handleOnDestroy() {
        printView = null;
        pendingFile = null;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void batteryStatus(PluginCall call) {
        Context ctx = getContext();
        // A null PowerManager reports ignoringOptimizations as false instead of throwing.
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        JSObject ret = new JSObject();
        ret.put("ignoringOptimizations",
            pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        String manufacturer = Build.MANUFACTURER;
        // The manufacturer is lowercased, with "" when unknown.
        ret.put("manufacturer", manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT));
        call.resolve(ret);
    }

    // Resolves in every case, even when neither settings screen could be opened, so the page
    // cannot tell whether a screen appeared.
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Opens the system's battery-optimization list.
        android.app.Activity activity = getActivity();
        try {
            activity.startActivity(
                new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception ignored) {
            // Where that screen is missing, fall back to the app-details screen.
            try {
                activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())));
            } catch (Exception ignoredToo) {}
        }
        // No result fields are returned; only completion is reported.
        call.resolve();
    }

    @PluginMethod
    public void printHtml(PluginCall call) {
        // Both limits are checked here, off the UI thread, before any WebView is created.
        String html = call.getString("html", "");
        String title = call.getString("title", "MARKETDESK");
        // An empty string, null or text over 5,242,880 chars is rejected as invalid_html.
        if (html == null || html.isEmpty() || html.length() > MAX_HTML_CHARS) {
            call.reject("invalid_html");
            return;
        }
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // A fresh view with JavaScript, file and content access turned off, so the printed
                // markup cannot run scripts or read local files.
                WebView view = new WebView(activity);
                view.getSettings().setJavaScriptEnabled(false);
                view.getSettings().setAllowFileAccess(false);
                view.getSettings().setAllowContentAccess(false);
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView loaded, String url) {
                        try {
                            startPrint(loaded, title);
                            call.resolve();
                        } catch (Exception ignored) {
                            call.reject("print_unavailable");
                        } finally {
                            printView = null;
                        }
                    }
                });
                // Keeps the off-screen view alive until it has printed.
                printView = view;
                // The base URL gives relative links in the markup the own site as their root, so
                // images and styles resolve against it.
                view.loadDataWithBaseURL(
                    "https://marketdesk.example/", html, "text/html", "utf-8", null
                );
            } catch (Exception e) {
                // Covers failures creating or configuring the view, before any page load begins.
                call.reject("print_unavailable");
            }
        });
    }

    @PluginMethod
    public void printPage(PluginCall call) {
        // Prints the bridge WebView as currently shown, using the same A4 and title rules as
        // printHtml.
        String title = call.getString("title", "MARKETDESK");
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                startPrint(getBridge().getWebView(), title);
                call.resolve();
            } catch (Exception e) {
                call.reject("print_unavailable");
            }
        });
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Base64.DEFAULT tolerates line breaks; malformed input throws IllegalArgumentException
        // and is rejected as invalid_file.
        String base64 = call.getString("base64", "");
        byte[] bytes;
        try {
            bytes = Base64.decode(base64 == null ? "" : base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("invalid_file");
            return;
        }
        // Limits apply to the decoded bytes; an empty or missing string decodes to zero bytes and
        // is rejected.
        if (bytes.length == 0 || bytes.length > MAX_FILE_BYTES) {
            call.reject("invalid_file");
            return;
        }
        // Stored before the picker opens, because the activity result arrives later in
        // saveFileResult.
        pendingFile = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker gets a cleaned MIME type and name; a missing name becomes "marketdesk-file".
        intent.setType(cleanMime(call.getString("mimeType")));
        intent.putExtra(Intent.EXTRA_TITLE, cleanName(call.getString("name"), "marketdesk-file"));
        // The callback is bound by the method name, so renaming saveFileResult requires changing
        // this string.
        startActivityForResult(call, intent, "saveFileResult");
    }

    @ActivityCallback
    private void saveFileResult(PluginCall call, ActivityResult result) {
        // The bytes are taken and cleared before any check, so they are not kept whatever the
        // outcome.
        byte[] bytes = pendingFile;
        pendingFile = null;
        if (call == null) return;
        JSObject answer = new JSObject();
        Intent data = result.getData();
        // Cancel, no chosen document or no pending bytes resolve with saved:false instead of
        // rejecting; the call is released on that path too.
        if (result.getResultCode() != android.app.Activity.RESULT_OK
            || data == null || data.getData() == null || bytes == null) {
            answer.put("saved", false);
            call.resolve(answer);
            getBridge().releaseCall(call);
            return;
        }
        // Try-with-resources closes the stream on success and failure alike.
        try (OutputStream out = getContext().getContentResolver()
                .openOutputStream(data.getData())) {
            // openOutputStream can return null; it is turned into an exception so the call is
            // rejected as save_failed.
            if (out == null) throw new IllegalStateException("no_stream");
            out.write(bytes);
            answer.put("saved", true);
            call.resolve(answer);
        } catch (Exception e) {
            call.reject("save_failed");
        } finally {
            // Releases the saved call on both success and failure after the write attempt.
            getBridge().releaseCall(call);
        }
    }

    @PluginMethod
    public void setUsageCounts(PluginCall call) {
        // A missing flag means true; Boolean.TRUE.equals also treats a null result as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        getContext().getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).apply();
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    @PluginMethod
    public void setOfflinePosReady(PluginCall call) {
        // A missing flag means true, the opposite of the false default infoJson uses when nothing
        // is stored.
        boolean ready = Boolean.TRUE.equals(call.getBoolean("ready", true));
        getContext().getSharedPreferences("valraro_shell", Context.MODE_PRIVATE)
            .edit().putBoolean("posOfflineReady", ready).apply();
        JSObject ret = new JSObject();
        ret.put("ready", ready);
        call.resolve(ret);
    }

    @PluginMethod
    public void setShortcuts(PluginCall call) {
        // A missing array leaves the list empty, so the call clears all dynamic shortcuts and
        // reports count 0.
        org.json.JSONArray items = call.getArray("items");
        ArrayList<ShortcutInfoCompat> dynamic = new ArrayList<>();
        try {
            // Stops after four valid shortcuts; invalid items are skipped and do not count toward
            // the four.
            for (int index = 0; items != null && index < items.length() && dynamic.size() < 4; index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id", "");
                String path = item.optString("url", "");
                String label = item.optString("label", "").trim();
                // The id must be 1 to 24 of [a-z0-9_-]; the path must be site-relative and up to
                // 200 chars. "/orders?tab=open" passes, while "orders", "//x" and "/a\b" are
                // skipped.
                if (!id.matches("^[a-z0-9_-]{1,24}$")
                    || !path.startsWith("/")
                    || path.startsWith("//")
                    || path.contains("\\")
                    || path.length() > 200
                    || label.isEmpty()
                    || label.length() > 40) continue;
                // Targets MainActivity explicitly with a URL on the own host, so the shortcut
                // always opens inside this app.
                Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://marketdesk.example" + path),
                    getContext(),
                    MainActivity.class
                );
                // The id gets a "role_" prefix, and the trimmed label serves as both short and
                // long label.
                dynamic.add(new ShortcutInfoCompat.Builder(getContext(), "role_" + id)
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIcon(IconCompat.createWithResource(
                        getContext().getResources(),
                        getContext().getPackageName(),
                        shortcutIcon(id)
                    ))
                    .setIntent(intent)
                    .build());
            }
            // Replaces the full set of dynamic shortcuts with this list, so shortcuts not sent
            // again are removed.
            ShortcutManagerCompat.setDynamicShortcuts(getContext(), dynamic);
            JSObject ret = new JSObject();
            ret.put("count", dynamic.size());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("shortcuts_unavailable");
        }
    }

    // Unknown ids, and "orders" itself, map to the orders icon.
    public static int shortcutIcon(String id) {
        return switch (id) {
            case "pos" -> R.drawable.ic_shortcut_pos;
            case "search" -> R.drawable.ic_shortcut_search;
            case "cash" -> R.drawable.ic_shortcut_cash;
            case "jobs" -> R.drawable.ic_shortcut_jobs;
            case "menu" -> R.drawable.ic_shortcut_menu;
            default -> R.drawable.ic_shortcut_orders;
        };
    }

    /** User-initiated courier tracking. Without a location grant, the
     *  explainer is shown first and the system permission requested after. */
    @PluginMethod
    public void startCourierTracking(PluginCall call) {
        // Without a grant, the explainer runs first; on acceptance the request is recorded and the
        // system dialog is requested, with its answer going to locationPermissionCallback.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            AppConfig.checkPermission(
                getActivity(), "location",
                Manifest.permission.ACCESS_FINE_LOCATION,
                ok -> {
                    if (!ok) {
                        call.reject("location_denied");
                        return;
                    }
                    AppConfig.markPermissionRequested(getContext(), "location");
                    requestPermissionForAlias("location", call, "locationPermissionCallback");
                }
            );
            // Returns here because launchTracking runs later from the permission callback.
            return;
        }
        launchTracking(call);
    }

    // Clamps the interval to 5 through 120 seconds: 2 becomes 5, 300 becomes 120, and a missing
    // value becomes 10.
    private void launchTracking(PluginCall call) {
        Integer value = call.getInt("intervalSeconds", 10);
        int requestedSeconds = value != null ? value : 10;
        int intervalSeconds = Math.max(5, Math.min(120, requestedSeconds));
        // Runs on the UI thread because the WebView user agent is read there; the service receives
        // it with the interval.
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getContext(), CourierLocationService.class)
                .setAction("com.valraro.app.COURIER_TRACKING_START")
                .putExtra("intervalSeconds", intervalSeconds)
                .putExtra("userAgent",
                    getBridge().getWebView().getSettings().getUserAgentString());
            try {
                // API 26 and later require a foreground-service start for a service started in the
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ContextCompat.startForegroundService(getContext(), intent);
                else
                    getContext().startService(intent);
                JSObject ret = new JSObject();
                ret.put("started", true);
                // Resolves once the start request is accepted; the service's own state is read
                // through courierTrackingStatus.
                call.resolve(ret);
            } catch (Exception exception) {
                call.reject("tracking_unavailable");
            }
        });
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Rechecks the alias state rather than relying on the dialog's result, and rejects with
        // location_denied otherwise.
        if (getPermissionState("location") == PermissionState.GRANTED)
            launchTracking(call);
        else
            call.reject("location_denied");
    }

    @PluginMethod
    public void stopCourierTracking(PluginCall call) {
        // A stop is sent only while the service's static flag reports tracking; the call resolves
        // either way.
        if (CourierLocationService.tracking) {
            try {
                getContext().startService(new Intent(getContext(), CourierLocationService.class)
                    .setAction("com.valraro.app.COURIER_TRACKING_STOP"));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Reports the tracking service's current state. */
    @PluginMethod
    public void courierTrackingStatus(PluginCall call) {
        JSObject ret = new JSObject();
        // All three values come from static fields on the service, so they reflect its state in
        // this process.
        ret.put("running", CourierLocationService.tracking);
        ret.put("state", CourierLocationService.status);
        ret.put("lastSentAt", CourierLocationService.lastSuccessMillis);
        call.resolve(ret);
    }

    @PluginMethod
    public void scanBarcode(PluginCall call) {
        try {
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().build();
            // The success, cancel and failure listeners each answer the call; a failure while
            // creating the client is rejected immediately.
            GmsBarcodeScanning.getClient(getActivity(), options)
                .startScan()
                .addOnSuccessListener(code -> resolveScanBarcode(call, code))
                .addOnCanceledListener(() -> resolveScanCancelled(call))
                .addOnFailureListener(e -> resolveScanError(call, e));
        } catch (Exception e) {
            call.reject("scanner_unavailable");
        }
    }

    // Values that are null, empty or over 4096 chars are rejected as unreadable.
    private static void resolveScanBarcode(PluginCall call, Barcode code) {
        String value = code.getRawValue();
        if (value == null || value.isEmpty() || value.length() > 4096) {
            call.reject("unreadable");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("code", value);
        int rawFormat = code.getFormat();
        ret.put(
            "format",
            formatName(rawFormat > 4096 || rawFormat == 0 ? -1 : rawFormat)
        );
        call.resolve(ret);
    }

    // Cancelling resolves with cancelled:true, so the page can tell it apart from a failure.
    private static void resolveScanCancelled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("cancelled", true);
        call.resolve(ret);
    }

    private static void resolveScanError(PluginCall call, Exception e) {
        // The exception detail is not passed on; the page only sees scanner_unavailable.
        call.reject("scanner_unavailable");
    }

    // Maps ML Kit format constants to stable lowercase names for the page.
    public static String formatName(int format) {
        switch (format) {
            case Barcode.FORMAT_QR_CODE: return "qr_code";
            case Barcode.FORMAT_CODE_128: return "code_128";
            case Barcode.FORMAT_CODE_39: return "code_39";
            case Barcode.FORMAT_CODE_93: return "code_93";
            case Barcode.FORMAT_CODABAR: return "codabar";
            case Barcode.FORMAT_DATA_MATRIX: return "data_matrix";
            case Barcode.FORMAT_EAN_13: return "ean_13";
            case Barcode.FORMAT_EAN_8: return "ean_8";
            case Barcode.FORMAT_ITF: return "itf";
            case Barcode.FORMAT_UPC_A: return "upc_a";
            case Barcode.FORMAT_UPC_E: return "upc_e";
            case Barcode.FORMAT_PDF417: return "pdf417";
            case Barcode.FORMAT_AZTEC: return "aztec";
            default: return "unknown";
        }
    }

    /** Screen-capture protection for sensitive POS flows. */
    @PluginMethod
    public void setSecure(PluginCall call) {
        // A missing flag means false, which clears FLAG_SECURE; window flags are changed on the UI
        // thread.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            if (enabled)
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            JSObject ret = new JSObject();
            ret.put("enabled", enabled);
            call.resolve(ret);
        });
    }

    /** Checks for a newer direct-distribution build; with prompt set, an
     *  available update is offered to the user. */
    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // prompt defaults to false, so a plain check only reports and never shows a dialog.
        boolean prompt = Boolean.TRUE.equals(call.getBoolean("prompt", false));
        ManifestCallback callback = new PluginUpdateListener(call, this, prompt);
        // The update fetch runs on UpdateManager's executor, off the calling thread.
        UpdateManager.executor.execute(new UpdateCheckRunnable(callback, 0));
    }

    // Always resolves, never rejects: a null info reports available:false with the error string.
    // Otherwise a versionCode above 131 is available, so 135 is offered and 131 is not; with
    // versionCode 135, minVersionCode 120 and forceUpdate false, the dialog is optional.
    private void resolveUpdateCheck(boolean prompt, PluginCall call, UpdateInfo info, String error) {
        JSObject ret = new JSObject();
        ret.put("channel", "direct");
        // Keep in sync with "build" in infoJson and with the 131 compared below.
        ret.put("currentVersionCode", 131);
        if (info == null) {
            ret.put("available", false);
            ret.put("error", error);
        } else {
            boolean available = info.versionCode > 131;
            ret.put("available", available);
            ret.put("versionCode", info.versionCode);
            ret.put("versionName", info.versionName);
            // The dialog appears only when an update is available and prompt was set. A
            // minVersionCode of 132, for example, makes it mandatory for this build.
            if (available && prompt) {
                // Mandatory when flagged so or when this build is below the minimum.
                UpdateManager.showUpdateDialog(getActivity(), info, info.forceUpdate || 131 < info.minVersionCode);
            }
        }
        call.resolve(ret);
    }

    /** Shows the app's own explainer sheet before a system permission
     *  dialog; unknown kinds are rejected. */
    @PluginMethod
    public void explainPermission(PluginCall call) {
        // Kinds not accepted by AppConfig.isRuntimePermission are rejected before any mapping.
        String kind = call.getString("kind", "");

        if (!AppConfig.isRuntimePermission(kind)) {
            call.reject("unknown_kind");
            return;
        }

        String permission;
        // Accepted kinds other than notifications, camera and location map to BLUETOOTH_CONNECT;
        // notifications below API 33 and that kind below API 31 map to null.
        if ("notifications".equals(kind)) permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.POST_NOTIFICATIONS : null;
        else if ("camera".equals(kind)) permission = Manifest.permission.CAMERA;
        else if ("location".equals(kind)) permission = Manifest.permission.ACCESS_FINE_LOCATION;
        else permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : null;
        // Already granted: no explainer needed.
        if (permission != null && ContextCompat.checkSelfPermission(
            getContext(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            JSObject current = new JSObject();
            current.put("proceed", true);
            current.put("granted", true);
            call.resolve(current);
            return;
        }
        // A null permission skips the granted check and goes straight to the explainer; this
        // method never requests the system permission itself and always reports granted:false
        // here.
        AppConfig.checkPermission(getActivity(), kind, permission,
            proceed -> {
            // Remember that the explainer was accepted for this kind.
            if (proceed) AppConfig.markPermissionRequested(getContext(), kind);
            JSObject ret = new JSObject();
            ret.put("proceed", proceed);
            ret.put("granted", false);
            call.resolve(ret);
            });
    }

    /** The update check's answer for the call that asked (PluginUpdateListener). */
    public static void relayCheckForUpdate(ValraroShellPlugin plugin, boolean prompt, PluginCall call, UpdateInfo info, String error) {
        // A static entry point that lets other classes reach the private resolveUpdateCheck.
        plugin.resolveUpdateCheck(prompt, call, info, error);
    }

    /** The same answer, as ShellResultAdapter hands it on. */
    public static void deliverUpdateResult(ValraroShellPlugin plugin, boolean prompt, PluginCall call, UpdateInfo info, String error) {
        // Delegates unchanged, so both entry points resolve the call the same way.
        relayCheckForUpdate(plugin, prompt, call, info, error);
    }

    /** The location explainer's answer for startCourierTracking (ShellResultListener kind 0). */
    public static void relayStartCourierTracking(PluginCall call, ValraroShellPlugin plugin, boolean ok) {
        // Performs the same steps as the explainer callback in startCourierTracking: reject on
        // denial, otherwise record the request and ask the system.
        if (!ok) {
            call.reject("location_denied");
            return;
        }
        AppConfig.markPermissionRequested(plugin.getContext(), "location");
        plugin.requestPermissionForAlias("location", call, "locationPermissionCallback");
    }

    /** The location-settings dialog's answer (ShellResultListener kind 1): tracking starts once location is on. */
    public static void relayEnsureLocationOn(PluginCall call, ValraroShellPlugin plugin, boolean ok) {
        // Starts tracking directly, without checking the location grant again.
        if (ok) plugin.launchTracking(call);
        else call.reject("location_off");
    }

    /** The app-settings dialog's answer (ShellResultListener kind 2): nothing is granted by leaving for settings. */
    public static void relayAskAppSettings(PluginCall call, ValraroShellPlugin plugin, boolean ok) {
        // Rejects whatever ok is, so the page must call startCourierTracking again after returning
        // from settings.
        call.reject("location_denied");
    }

    /** Pushes the WebView's safe-area insets, in CSS pixels, to the page as CSS variables. */
    public static WindowInsetsCompat applyWindowInsets(ValraroShellPlugin plugin, WebView webView, View view, WindowInsetsCompat insets) {
        // Takes the union of system bars and display cutout; dividing by density converts physical
        // pixels to CSS pixels, so 84 at density 2.625 becomes 32px.
        android.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        float density = view.getResources().getDisplayMetrics().density;
        String script = "(function(s){s.setProperty('--safe-area-top','" + Math.round(bars.top / density) + "px');"
            + "s.setProperty('--safe-area-right','" + Math.round(bars.right / density) + "px');"
            + "s.setProperty('--safe-area-bottom','" + Math.round(bars.bottom / density) + "px');"
            + "s.setProperty('--safe-area-left','" + Math.round(bars.left / density) + "px');"
            + "})(document.documentElement.style);";
        // Posts the script to the WebView's thread and returns the insets unchanged, so they still
        // reach the view's children.
        webView.post(new ScriptEvaluationRunnable(webView, script, 1));
        return insets;
    }

    // Evaluates the script with no result callback; it must be called on the WebView's thread.
    public static void publishSafeAreaScript(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }
}
