/*
 * Stand-in for ML Kit's code scanner, a camera device: startScan hands out the scan in progress,
 * which the device (here, a test or a run) ends with a barcode, a cancel or a failure.
 */
package com.google.mlkit.vision.codescanner;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    /** The scan most recently started; the camera stand-in completes it. */
    public static Task<Barcode> current;

    private GmsBarcodeScanning() {}

    public static Scanner getClient(Activity activity, GmsBarcodeScannerOptions options) {
        return new Scanner();
    }

    public static final class Scanner {
        public Task<Barcode> startScan() {
            current = new Task<>();
            return current;
        }
    }
}
