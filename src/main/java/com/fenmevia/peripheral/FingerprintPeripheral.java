package com.fenmevia.peripheral;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * A fingerprint reader on USB: the first attached device the app may use.
 */
public class FingerprintPeripheral {

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;

    public FingerprintPeripheral(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * True when an attached, permitted device opens a connection.
     */
    public boolean connect() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(candidate)) {
                connection = usbManager.openDevice(candidate);
                if (connection != null) {
                    device = candidate;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isReadyToSwipe() {
        return connection != null;
    }

    /**
     * Claims the reader's first interface on the connection, which starts its capture.
     */
    public void startCapture() {
        if (connection != null && device.getInterfaceCount() > 0) {
            connection.claimInterface(device.getInterface(0), true);
        }
    }
}
