/* Stand-in for ML Kit's code scanner (an AAR, not served here): the members the app calls. */
package com.google.mlkit.vision.codescanner;

public final class GmsBarcodeScannerOptions {
    public static final class Builder {
        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
