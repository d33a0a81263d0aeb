/*
 * Runs the ValraroShell plugin in Robolectric by posting the same JSON messages through the
 * Capacitor bridge that the page sends. It then reads each reply from the last JavaScript
 * evaluated on the main WebView. Every test shares the activity, bridge and view built in start(),
 * plus a counter that gives each call a fresh callback id. Calls that finish later (file picker,
 * scanner, dialogs, print view) are sent with post(). The test then drives their outcome through
 * Robolectric shadows or GmsBarcodeScanning.current, and reads the reply with answer().
 */
package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's calls to ValraroShell, through the bridge as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class ShellPluginTest {
    private MainActivity activity;
    private Bridge bridge;
    private WebView webView;
    /**
     * Callback id counter: it is incremented before use, so the first call is "c1". answer() only
     * accepts a reply whose id matches the current value, that is, the most recent post.
     */
    private int next;

    @Before
    public void start() {
        // Written with commit(), which is synchronous, before the activity is built, so whatever
        // the activity reads from "valraro_fleet" at startup already sees enabled as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).commit();
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before any call is posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Sends one call and returns the answer the page receives: {success, data | error}. */
    private JSONObject call(String method, String options) throws Exception {
        // Only fits methods that reply without an outside step (dialog, picker, scanner); the
        // others use post() and answer() with the step in between.
        post(method, options);
        return answer();
    }

    private void post(String method, String options) throws Exception {
        // Built in the shape Capacitor's postMessage reads: pluginId, methodName, options,
        // callbackId. The options text is parsed here, so malformed JSON in a test throws before
        // anything reaches the bridge.
        bridge.postMessage(new JSONObject().put("pluginId", "ValraroShell").put("methodName", method)
            .put("options", new JSONObject(options)).put("callbackId", "c" + (++next)).toString());
    }

    private JSONObject answer() throws Exception {
        // Runs everything queued on the main looper, so a reply still waiting there reaches the
        // WebView before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        // 28 is the length of "window.Capacitor.fromNative(", and the final character dropped is
        // its closing parenthesis. For example, "window.Capacitor.fromNative({...})" leaves
        // "{...}".
        JSONObject message = new JSONObject(script.substring(28, script.length() - 1));
        // A stale script left over from an earlier call fails here instead of being taken as this
        // call's reply.
        assertEquals("c" + next, message.getString("callbackId"));
        return message;
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // The whole reply is the assertion message, so a failure shows the plugin's error text.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    @Test
    public void infoAndTheSwitchesItReports() throws Exception {
        JSONObject info = data(call("getInfo", "{}"));
        assertEquals("android", info.getString("platform"));
        assertEquals(131, info.getInt("build"));
        assertTrue(info.getString("signals").contains("signature_mismatch"));
        assertEquals("suspect", info.getString("integrity"));
        assertFalse(info.getBoolean("usageCounts"));
        assertFalse(info.getBoolean("posOfflineReady"));

        // Both setters are called with empty options and answer true. The second getInfo shows the
        // switches persist across calls on the same activity.
        assertTrue(data(call("setUsageCounts", "{}")).getBoolean("enabled"));
        assertTrue(data(call("setOfflinePosReady", "{}")).getBoolean("ready"));
        info = data(call("getInfo", "{}"));
        assertTrue(info.getBoolean("usageCounts"));
        assertTrue(info.getBoolean("posOfflineReady"));
    }

    @Test
    public void shortcutsKeepOnlyValidEntriesUpToFour() throws Exception {
        // Eight entries. Those with id "Bad", url "//evil" and a whitespace-only label are
        // expected to be dropped, which leaves pos, jobs, c, d and e. Only four of those five are
        // kept.
        String items = "{\"items\":[{\"id\":\"pos\",\"url\":\"/pos\",\"label\":\"Till\"},"
            + "{\"id\":\"Bad\",\"url\":\"/x\",\"label\":\"x\"},{\"id\":\"a\",\"url\":\"//evil\",\"label\":\"x\"},"
            + "{\"id\":\"b\",\"url\":\"/b\",\"label\":\"  \"},{\"id\":\"jobs\",\"url\":\"/jobs\",\"label\":\"Jobs\"},"
            + "{\"id\":\"c\",\"url\":\"/c\",\"label\":\"C\"},{\"id\":\"d\",\"url\":\"/d\",\"label\":\"D\"},"
            + "{\"id\":\"e\",\"url\":\"/e\",\"label\":\"E\"}]}";
        assertEquals(4, data(call("setShortcuts", items)).getInt("count"));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(4, shortcuts.getDynamicShortcuts().size());
        assertEquals("role_pos", shortcuts.getDynamicShortcuts().get(0).getId());
        assertEquals("https://marketdesk.example/pos", shortcuts.getDynamicShortcuts().get(0).getIntent().getDataString());
    }

    @Test
    public void saveFileWritesThePickedDocumentOrAnswersNotSaved() throws Exception {
        // An empty base64 payload is refused at once, before any document picker is started.
        assertEquals("invalid_file", error(call("saveFile", "{\"base64\":\"\"}")));

        // Checks how the plugin cleans the picker request. "../r.pdf" becomes the title "_r.pdf",
        // and "Application/PDF; x=1" becomes "application/pdf", lower-cased and without its
        // parameter.
        post("saveFile", "{\"base64\":\"aGVsbG8=\",\"name\":\"../r.pdf\",\"mimeType\":\"Application/PDF; x=1\"}");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        assertEquals("_r.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/r.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registers a stream for the target URI on the ContentResolver shadow, so the bytes the
        // plugin writes there can be read back and compared with "hello".
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        // The reply only comes once the picker result reaches the activity, which is why answer()
        // is called after this.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        assertTrue(data(answer()).getBoolean("saved"));
        assertEquals("hello", written.toString());

        post("saveFile", "{\"base64\":\"aGVsbG8=\"}");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker is a success with saved false, not an error.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(data(answer()).getBoolean("saved"));
    }

    @Test
    public void scanBarcodeAnswersCodeCancelOrFailure() throws Exception {
        post("scanBarcode", "{}");
        // Each scanBarcode call is settled through GmsBarcodeScanning.current: a result, a cancel
        // or an exception.
        GmsBarcodeScanning.current.setResult(new Barcode("4006381333931", Barcode.FORMAT_EAN_13));
        JSONObject scan = data(answer());
        assertEquals("4006381333931", scan.getString("code"));
        // The format constant comes back as a lower-case name with an underscore.
        assertEquals("ean_13", scan.getString("format"));

        post("scanBarcode", "{}");
        GmsBarcodeScanning.current.cancel();
        assertTrue(data(answer()).getBoolean("cancelled"));

        post("scanBarcode", "{}");
        GmsBarcodeScanning.current.setException(new IllegalStateException("camera"));
        assertEquals("scanner_unavailable", error(answer()));

        post("scanBarcode", "{}");
        // A barcode whose value is empty counts as unreadable, not as a code.
        GmsBarcodeScanning.current.setResult(new Barcode("", Barcode.FORMAT_QR_CODE));
        assertEquals("unreadable", error(answer()));
    }

    @Test
    public void windowAndBatteryCalls() throws Exception {
        assertTrue(data(call("setSecure", "{\"enabled\":true}")).getBoolean("enabled"));
        // The flag is checked on the window's own attributes, so the test proves the plugin
        // changed the window and did not only echo the option.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("setSecure", "{\"enabled\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // In Robolectric the app is not exempt from battery optimisation, so false is expected
        // here.
        assertFalse(data(call("batteryStatus", "{}")).getBoolean("ignoringOptimizations"));
        assertTrue(call("openBatterySettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void printPageAndHtmlGoToThePrintService() throws Exception {
        // Empty HTML is refused before any print view is made.
        assertEquals("invalid_html", error(call("printHtml", "{\"html\":\"\"}")));
        JSONObject page = call("printPage", "{\"title\":\"Z report\"}");
        assertTrue(page.toString(), page.getBoolean("success"));

        // printHtml does not answer at once. The HTML goes into a separate WebView held in the
        // plugin's private field printView, and the reply only comes after that page finishes
        // loading.
        post("printHtml", "{\"html\":\"<p>Ticket</p>\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Read by reflection, so renaming the field breaks this test.
        java.lang.reflect.Field field = ValraroShellPlugin.class.getDeclaredField("printView");
        field.setAccessible(true);
        WebView printView = (WebView) field.get(bridge.getPlugin("ValraroShell"));
        assertEquals("<p>Ticket</p>", shadowOf(printView).getLastLoadDataWithBaseURL().data);
        // Robolectric does not finish loads on its own, so onPageFinished is called by hand to
        // release the pending reply.
        shadowOf(printView).getWebViewClient().onPageFinished(printView, "https://marketdesk.example/");
        assertTrue(answer().getBoolean("success"));
    }

    @Test
    public void explainPermissionShowsTheExplainerAndAnswersTheChoice() throws Exception {
        // A kind outside the known set is refused without showing a dialog.
        assertEquals("unknown_kind", error(call("explainPermission", "{\"kind\":\"contacts\"}")));

        post("explainPermission", "{\"kind\":\"camera\"}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and icon are checked against the camera resources, so each kind has its own
        // explainer.
        assertEquals(activity.getString(R.string.perm_camera_title), shadowOf(dialog).getTitle().toString());
        assertEquals(R.drawable.ic_perm_camera, shadowOf(dialog).getIconId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject accepted = data(answer());
        assertTrue(accepted.getBoolean("proceed"));
        // Accepting the explainer means proceed true. The camera permission is still not granted
        // under Robolectric, so granted is false.
        assertFalse(accepted.getBoolean("granted"));

        // Once asked and refused without rationale, the explainer offers the app settings.
        post("explainPermission", "{\"kind\":\"camera\"}");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(activity.getString(R.string.perm_blocked)));
        // In this blocked state the positive button is relabelled to open the app settings.
        // Pressing it answers proceed false and starts the app details settings screen.
        assertEquals(activity.getString(R.string.perm_open_settings), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(data(answer()).getBoolean("proceed"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        post("explainPermission", "{\"kind\":\"location\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog without pressing a button is answered like a refusal.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(data(answer()).getBoolean("proceed"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        // With the permission already granted, the call answers granted true straight away, so
        // call() works here without touching a dialog.
        assertTrue(data(call("explainPermission", "{\"kind\":\"bluetooth\"}")).getBoolean("granted"));
    }

    @Test
    public void pageScriptAndDownloadsFromLoad() throws Exception {
        WebView view = webView;
        // Starting a page load makes the plugin inject the script that defines window.ValraroApp,
        // so the page sees it before its own scripts run.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://marketdesk.example/", null);
        String injected = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(injected.contains("Object.defineProperty(window,'ValraroApp'"));

        shadowOf(view).getDownloadListener().onDownloadStart("https://marketdesk.example/r.pdf", "", "attachment; filename=r.pdf", "application/pdf", 3);
        // A same-site download is handed back to the page's __valraroSaveUrl. The file name
        // "r.pdf" is taken from the Content-Disposition header, and the URL and MIME type are
        // JSON-quoted.
        assertEquals("window.__valraroSaveUrl&&window.__valraroSaveUrl(" + JSONObject.quote("https://marketdesk.example/r.pdf") + ",\"r.pdf\"," + JSONObject.quote("application/pdf") + ");",
            shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getDownloadListener().onDownloadStart("https://other.example/a.apk", "", "", "", 3);
        // A download from another origin is not handed to the page. Its URL is opened in an
        // outside activity instead.
        assertEquals("https://other.example/a.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotNull(injected);
    }

    @Test
    public void courierTrackingStartsAfterTheLocationGrantAndReportsItsState() throws Exception {
        post("startCourierTracking", "{\"intervalSeconds\":2}");
        shadowOf(Looper.getMainLooper()).idle();
        // Without the location permission a dialog comes first. Pressing its negative button
        // answers location_denied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("location_denied", error(answer()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(data(call("startCourierTracking", "{\"intervalSeconds\":2}")).getBoolean("started"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valraro.app.COURIER_TRACKING_START", start.getAction());
        // The requested 2 seconds reaches the service as 5, so the plugin raises this interval
        // before starting tracking.
        assertEquals(5, start.getIntExtra("intervalSeconds", 0));
        // The service receives the WebView's user agent string, so its requests can carry the same
        // agent as the page.
        assertEquals(webView.getSettings().getUserAgentString(), start.getStringExtra("userAgent"));

        // Robolectric only records the started service and does not run it, so the static tracking
        // flag is set by hand for the status call to read.
        CourierLocationService.tracking = true;
        assertTrue(data(call("courierTrackingStatus", "{}")).getBoolean("running"));
        call("stopCourierTracking", "{}");
        assertEquals("com.valraro.app.COURIER_TRACKING_STOP",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Reset because the field is static and would otherwise carry over into other tests.
        CourierLocationService.tracking = false;
    }
}
