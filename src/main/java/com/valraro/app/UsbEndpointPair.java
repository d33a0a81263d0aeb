/*
 * Pairs a UsbInterface with a UsbEndpoint in two public final fields assigned once by the
 * constructor, with neither value checked.
 */
package com.valraro.app;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** USB interface and endpoint pair (immutable). */
public final class UsbEndpointPair {
    public final UsbInterface usbInterface;
    public final UsbEndpoint endpoint;
    public UsbEndpointPair(UsbInterface usbInterface, UsbEndpoint endpoint) { this.usbInterface = usbInterface; this.endpoint = endpoint; }
}
