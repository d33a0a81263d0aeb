/*
 * Pairs a UsbInterface with a UsbEndpoint as one value held in final fields; the constructor
 * stores both references as given.
 */
package com.valraro.app;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Paire interface/endpoint USB.
 */
public final class UsbInterfaceEndpoint {
    public final UsbInterface usbInterface;
    public final UsbEndpoint usbEndpoint;

    public UsbInterfaceEndpoint(UsbInterface usbInterface, UsbEndpoint usbEndpoint) {
        this.usbInterface = usbInterface;
        this.usbEndpoint = usbEndpoint;
    }
}
