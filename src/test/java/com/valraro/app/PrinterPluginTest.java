/*
 * Drives ValraroPrinterPlugin through a minimal Capacitor BridgeActivity: scanner broadcasts
 * become page events, and printReceipt calls posted as bridge messages are answered after printing
 * through a bound printer service or a USB bulk endpoint. start() builds a fresh Host for each
 * test. page() flushes the main looper and returns the last JavaScript the WebView evaluated,
 * which is how both plugin events and call results are read. waitFor polls for results produced
 * off the main thread, and the UsbPrinterConnection shadow collects what is written to the USB
 * printer.
 */
package com.valraro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import printer.PrinterServiceBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterPluginTest.UsbPrinterConnection.class)
public class PrinterPluginTest {
    /**
     * Registers the plugin before super.onCreate, where BridgeActivity creates the bridge with the
     * plugins registered so far.
     */
    public static class Host extends BridgeActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            registerPlugin(ValraroPrinterPlugin.class);
            super.onCreate(savedInstanceState);
        }
    }

    private Host host;

    @Before
    public void start() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Idles first so posted triggerEvent and call-result scripts have run; returns null when the
     * WebView evaluated nothing.
     */
    private String page() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds, idling the main looper each
     * round so posted replies get through; fails through assertTrue if the condition never holds.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a message in the bridge's JSON format; NO_WRAP keeps the Base64 receipt on one line,
     * and the callbackId reappears in the reply, which is what the tests wait for in page().
     */
    private void print(byte[] receipt, String callbackId) throws Exception {
        JSONObject options = new JSONObject().put("data", Base64.encodeToString(receipt, Base64.NO_WRAP));
        host.getBridge().postMessage(new JSONObject().put("pluginId", "ValraroPrinter")
            .put("methodName", "printReceipt").put("options", options).put("callbackId", callbackId).toString());
    }

    @Test
    public void scannerBroadcastReachesThePage() {
        // Sent by the app itself with the data and barcodeType keys, the scan reaches the page
        // with its content, trust unknown and an empty sender.
        host.sendBroadcast(new Intent(ValraroPrinterPlugin.SCAN_ACTION)
            .putExtra("data", "4006381333931").putExtra("barcodeType", "ean_13"));
        assertEquals("window.Capacitor.triggerEvent(\"ValraroPrinter\", \"scan\", {\"content\":\"4006381333931\","
            + "\"type\":\"ean_13\",\"trust\":\"unknown\",\"sender\":\"\"})", page());
    }

    @Test
    public void appSenderIsFlaggedWithLengthOnly() {
        PackageInfo sender = new PackageInfo();
        sender.packageName = "com.example.keys";
        shadowOf(host.getPackageManager()).installPackage(sender);
        // Looks up the registered ScanReceiver so it can be called directly with a PendingResult
        // that names another sending package.
        BroadcastReceiver receiver = shadowOf(host.getApplication()).getRegisteredReceivers().stream()
            .map(w -> w.broadcastReceiver).filter(r -> r instanceof ScanReceiver).findFirst().get();
        // The sender as Android 14 reports it for a broadcast from another app.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, false,
            null, 0, 0, 10123, "com.example.keys"));
        // barcode is also read as the content key; from another app's package the page gets
        // scanFlagged with the trust, sender and content length (6) but not the content.
        receiver.onReceive(host, new Intent(ValraroPrinterPlugin.SCAN_ACTION).putExtra("barcode", "123456"));
        assertEquals("window.Capacitor.triggerEvent(\"ValraroPrinter\", \"scanFlagged\", "
            + "{\"trust\":\"app\",\"sender\":\"com.example.keys\",\"length\":6})", page());
    }

    @Test
    public void broadcastWithoutKnownKeyIsDropped() {
        // code is not one of the read keys, so no event is sent and page() stays null.
        host.sendBroadcast(new Intent(ValraroPrinterPlugin.SCAN_ACTION).putExtra("code", "123456"));
        assertNull(page());
    }

    @Test
    public void receiptPrintsThroughPrinterService() throws Exception {
        // Registers a service answering PRINTER_SERVICE_ACTION and binds it to a
        // PrinterServiceBinder, whose received stream keeps the bytes the plugin sends it.
        ComponentName service = new ComponentName("com.example.printer", "com.example.printer.PrintService");
        shadowOf(host.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(host.getPackageManager()).addIntentFilterForService(service,
            new IntentFilter(ValraroPrinterPlugin.PRINTER_SERVICE_ACTION));
        PrinterServiceBinder printer = new PrinterServiceBinder();
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(service, printer);
        // 2 leading bytes, 11 text characters and a newline make the 14 bytes the reply must
        // report.
        byte[] receipt = "\u001b@Total 12.50\n".getBytes(StandardCharsets.US_ASCII);
        print(receipt, "p1");
        waitFor(() -> String.valueOf(page()).contains("p1"));
        // The service must get the receipt byte for byte, and the reply names the service printer.
        assertArrayEquals(receipt, printer.received.toByteArray());
        assertTrue(page().contains("\"success\":true,\"data\":{\"bytes\":14,\"printer\":\"service\"}"));
    }

    private void addUsbPrinter(boolean permitted) {
        // Endpoint address 0x01 has the direction bit clear, which makes it a bulk OUT endpoint;
        // 64 is its maximum packet size.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // The interface has the USB printer class, the property the plugin is expected to find the
        // device by.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {out});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "maker",
            "printer", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        // permitted sets whether the shadow UsbManager reports permission as already granted for
        // this device.
        shadowOf((UsbManager) host.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
    }

    @Test
    public void receiptPrintsThroughUsb() throws Exception {
        addUsbPrinter(true);
        // Bytes count 0 to 255 and wrap around, so any lost or reordered chunk of the 40000 fails
        // the byte-for-byte comparison.
        byte[] receipt = new byte[40000];
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) i;
        print(receipt, "p3");
        waitFor(() -> String.valueOf(page()).contains("p3"));
        assertTrue(page().contains("\"success\":true,\"data\":{\"bytes\":40000,\"printer\":\"usb\"}"));
        assertArrayEquals(receipt, UsbPrinterConnection.received.toByteArray());
    }

    /** The USB printer at the far end of the connection: keeps what bulk transfers send it. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can read it through the class after the plugin's connection has
         * written to it.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Keeps only the slice offset to offset+length and reports the whole length sent, so
            // every transfer looks fully successful.
            received.write(buffer, offset, length);
            return length;
        }
    }

    @Test
    public void refusedUsbPermissionRejects() throws Exception {
        // Without permission the plugin requests it and registers a PermissionReceiver; the denial
        // is broadcast only once that receiver exists, since an earlier broadcast would reach
        // nobody.
        addUsbPrinter(false);
        print(new byte[] {0x1b, 0x40}, "p2");
        waitFor(() -> shadowOf(host.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(w -> w.broadcastReceiver instanceof PermissionReceiver));
        host.sendBroadcast(new Intent(ValraroPrinterPlugin.USB_PERMISSION)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        waitFor(() -> String.valueOf(page()).contains("p2"));
        // The refusal rejects the call with usb_permission_denied.
        assertTrue(page().contains("\"success\":false,\"error\":{\"message\":\"usb_permission_denied\"}"));
    }
}
