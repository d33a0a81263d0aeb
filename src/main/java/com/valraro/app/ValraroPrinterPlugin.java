package com.valraro.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Receipt printing through the device's printer service or a USB printer, and
 *  hardware scanner broadcasts forwarded to the page as scan events. */
@CapacitorPlugin(name = "ValraroPrinter")
public class ValraroPrinterPlugin extends Plugin {

    // Scanners are set to broadcast this action, with the barcode in one of SCAN_KEYS.
    static final String SCAN_ACTION = "com.valraro.app.SCAN";
    static final List<String> SCAN_KEYS = Arrays.asList("barcode", "data", "scan_data");
    static final String SCAN_TYPE_KEY = "barcodeType";
    static final String USB_PERMISSION = "com.valraro.app.USB_PRINTER_PERMISSION";
    // The printer service answers this action; transaction 1 takes a label and the receipt bytes
    // and replies with the count it accepted.
    static final String PRINTER_SERVICE_ACTION = "com.valraro.app.PRINTER_SERVICE";
    static final String PRINTER_DESCRIPTOR = "com.valraro.app.IReceiptPrinter";
    // Bulk transfers above 16 KiB fail on older Android versions, so receipts go in chunks.
    private static final int USB_CHUNK = 16384;

    // One worker, so print jobs reach the printer one at a time and in order. It waits for the
    // service connection and the USB permission answer, both delivered on the main thread.
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    private volatile IBinder serviceBinder;
    private ScanReceiver scanReceiver;

    @Override
    public void load() {
        scanReceiver = new ScanReceiver(this, SCAN_ACTION, SCAN_KEYS, SCAN_TYPE_KEY);
        // Scanner broadcasts come from other packages, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(scanReceiver, new IntentFilter(SCAN_ACTION), Context.RECEIVER_EXPORTED);
        else
            getContext().registerReceiver(scanReceiver, new IntentFilter(SCAN_ACTION));
    }

    @Override
    protected void handleOnDestroy() {
        getContext().unregisterReceiver(scanReceiver);
        printExecutor.shutdown();
    }

    // Widened to this package so ScanReceiver can send scanFlagged.
    @Override
    protected void notifyListeners(String eventName, JSObject data) {
        super.notifyListeners(eventName, data);
    }

    /** Sender package of the broadcast being received, or "" when Android does not report it
     *  (before Android 14, or when the sender shares no identity). */
    public static String resolveScanSender(ValraroPrinterPlugin plugin, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "";
        String sender = receiver.getSentFromPackage();
        if (sender == null && receiver.getSentFromUid() != Process.INVALID_UID)
            sender = plugin.getContext().getPackageManager().getNameForUid(receiver.getSentFromUid());
        return sender != null ? sender : "";
    }

    /** "system" for system senders, "app" for any other known sender, "unknown" otherwise. */
    public static String resolveScannerTrust(ValraroPrinterPlugin plugin, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int uid = receiver.getSentFromUid();
            if (uid != Process.INVALID_UID && uid < Process.FIRST_APPLICATION_UID) return "system";
        }
        String sender = resolveScanSender(plugin, receiver);
        if (sender.isEmpty()) return "unknown";
        try {
            ApplicationInfo info = plugin.getContext().getPackageManager().getApplicationInfo(sender, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? "system" : "app";
        } catch (PackageManager.NameNotFoundException e) {
            // A sender hidden from this app is still another app.
            return "app";
        }
    }

    /** The string extra under key, or null when missing, not a string, or unreadable. */
    public static String readStringExtra(Intent intent, String key) {
        try {
            return intent.getStringExtra(key);
        } catch (RuntimeException e) {
            // Extras packed by another app with classes unknown here fail to unparcel.
            return null;
        }
    }

    public static void emitScan(ValraroPrinterPlugin plugin, String content, String type, String trust, String sender) {
        JSObject data = new JSObject();
        data.put("content", content);
        data.put("type", type);
        data.put("trust", trust);
        data.put("sender", sender);
        plugin.notifyListeners("scan", data);
    }

    public static void setServiceBinder(ValraroPrinterPlugin plugin, IBinder binder) {
        plugin.serviceBinder = binder;
    }

    /** Answers a printer permission request made for call. */
    public static void handlePermissionResult(ValraroPrinterPlugin plugin, PluginCall call, boolean granted) {
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /** Prints the Base64 receipt bytes in data; vendorId and productId, when given, pick the USB
     *  printer. */
    @PluginMethod
    public void printReceipt(PluginCall call) {
        byte[] receipt;
        try {
            receipt = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            receipt = new byte[0];
        }
        if (receipt.length == 0) {
            call.reject("invalid_data");
            return;
        }
        printExecutor.execute(new PermissionRequestTask(this, call.getString("label", "receipt"), call, receipt,
            call.getInt("vendorId", 0), call.getInt("productId", 0)));
    }

    /** Runs on the print worker: the printer service when the device has one, else USB. */
    public static void printReceipt(ValraroPrinterPlugin plugin, String label, PluginCall call, byte[] receipt,
                                    int vendorId, int productId) {
        JSObject result = new JSObject();
        result.put("bytes", receipt.length);
        try {
            if (printThroughService(plugin, label, receipt)) {
                result.put("printer", "service");
                call.resolve(result);
                return;
            }
            Context context = plugin.getContext();
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbDevice device = null;
            UsbEndpointPair pair = null;
            for (UsbDevice candidate : usb.getDeviceList().values()) {
                // 0 matches any vendor or product.
                if (vendorId != 0 && candidate.getVendorId() != vendorId) continue;
                if (productId != 0 && candidate.getProductId() != productId) continue;
                pair = printerEndpoint(candidate);
                if (pair != null) {
                    device = candidate;
                    break;
                }
            }
            if (device == null) {
                call.reject("printer_unavailable");
                return;
            }
            if (!usb.hasPermission(device) && !requestUsbPermission(context, usb, device)) {
                call.reject("usb_permission_denied");
                return;
            }
            printThroughUsb(usb, device, pair, receipt);
            result.put("printer", "usb");
            call.resolve(result);
        } catch (Exception e) {
            call.reject("print_failed");
        }
    }

    /** False when no printer service is installed or it does not connect in time. */
    private static boolean printThroughService(ValraroPrinterPlugin plugin, String label, byte[] receipt)
            throws Exception {
        Context context = plugin.getContext();
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(PRINTER_SERVICE_ACTION), 0);
        if (services.isEmpty()) return false;
        Intent intent = new Intent(PRINTER_SERVICE_ACTION)
            .setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        CountDownLatch latch = new CountDownLatch(1);
        PrinterServiceConnection connection = new PrinterServiceConnection(plugin, latch);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) return false;
        try {
            IBinder binder = latch.await(5, TimeUnit.SECONDS) ? plugin.serviceBinder : null;
            if (binder == null) return false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(PRINTER_DESCRIPTOR);
                data.writeString(label);
                data.writeByteArray(receipt);
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
                if (reply.readInt() != receipt.length) throw new IOException("printer_short_write");
            } finally {
                data.recycle();
                reply.recycle();
            }
            return true;
        } finally {
            context.unbindService(connection);
            plugin.serviceBinder = null;
        }
    }

    /** The first bulk OUT endpoint of a printer-class interface, or null. */
    private static UsbEndpointPair printerEndpoint(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                    return new UsbEndpointPair(usbInterface, endpoint);
            }
        }
        return null;
    }

    /** Asks the user for the device and waits for the answer; no answer in a minute is a refusal. */
    private static boolean requestUsbPermission(Context context, UsbManager usb, UsbDevice device) throws InterruptedException {
        boolean[] granted = {false};
        CountDownLatch latch = new CountDownLatch(1);
        PermissionReceiver receiver = new PermissionReceiver(granted, latch);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, new IntentFilter(USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, new IntentFilter(USB_PERMISSION));
        try {
            // Mutable, so the system can add EXTRA_PERMISSION_GRANTED to the broadcast.
            PendingIntent answer = PendingIntent.getBroadcast(context, 0,
                new Intent(USB_PERMISSION).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            usb.requestPermission(device, answer);
            return latch.await(60, TimeUnit.SECONDS) && granted[0];
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    private static void printThroughUsb(UsbManager usb, UsbDevice device, UsbEndpointPair pair, byte[] receipt)
            throws IOException {
        UsbDeviceConnection connection = usb.openDevice(device);
        if (connection == null) throw new IOException("usb_open_failed");
        try {
            if (!connection.claimInterface(pair.usbInterface, true)) throw new IOException("usb_claim_failed");
            for (int offset = 0; offset < receipt.length; ) {
                int sent = connection.bulkTransfer(pair.endpoint, receipt, offset,
                    Math.min(USB_CHUNK, receipt.length - offset), 5000);
                if (sent <= 0) throw new IOException("usb_write_failed");
                offset += sent;
            }
            connection.releaseInterface(pair.usbInterface);
        } finally {
            connection.close();
        }
    }
}
