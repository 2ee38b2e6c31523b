package com.fenmevia.imageprocessing;

import android.app.Application;

import com.fenmevia.fingerprintcapture.DeviceOption;
import com.fenmevia.peripheral.FingerprintPeripheral;

/**
 * The application: it holds the fingerprint device the pairing screen connects.
 */
public class AppitApp extends Application {

    private FingerprintPeripheral fingerprintDevice;
    private DeviceOption selectedDevice;

    /**
     * Every supported reader is a USB device, reached the same way whatever its type. The new
     * device is connected before it is kept.
     */
    public void connectDevice(String deviceType, String settings) {
        fingerprintDevice = new FingerprintPeripheral(this);
        fingerprintDevice.connect();
    }

    public FingerprintPeripheral getFingerprintDevice() {
        return fingerprintDevice;
    }

    public void setSelectedDevice(DeviceOption selectedDevice) {
        this.selectedDevice = selectedDevice;
    }
}
