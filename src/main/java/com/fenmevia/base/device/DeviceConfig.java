package com.fenmevia.base.device;

/**
 * The fingerprint device the user paired and how to reach it.
 */
public class DeviceConfig {

    public static final String defaultUsbSettings = "USB";
    public static String selectedDeviceType = "";
    public static boolean usbDeviceSelected = false;
    public static String connectionState;
    public static String connectionSettings = defaultUsbSettings;
}
