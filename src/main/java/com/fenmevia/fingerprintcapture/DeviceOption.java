/*
 * Value object for one selectable fingerprint reader. It holds the type name, which toString also
 * returns, plus timeout, image size, retries, a USB flag and a settings string. Only timeout and
 * imageSize can change after construction.
 */
package com.fenmevia.fingerprintcapture;

/**
 * A fingerprint device the user can pick, with its capture settings.
 */
public class DeviceOption {

    /**
     * NO_DEVICE labels the entry where no reader is chosen; the other three constants are reader
     * type names.
     */
    public static final String NO_DEVICE = "Select Device";
    public static final String FIRST_USB_DEVICE = "IB Watson Mini";
    public static final String SECOND_USB_DEVICE = "Morpho MSO1300E2";
    public static final String THIRD_USB_DEVICE = "USB Fingerprint Reader";

    private final String deviceType;
    private int timeout;
    private int imageSize;
    private final int retries;
    private final boolean usbDevice;
    private final String settings;

    public DeviceOption(String deviceType, int timeout, int imageSize, int retries, boolean usbDevice, String settings) {
        this.deviceType = deviceType;
        this.timeout = timeout;
        this.imageSize = imageSize;
        this.retries = retries;
        this.usbDevice = usbDevice;
        this.settings = settings;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The setters let a chosen device's capture settings be adjusted while deviceType stays fixed.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isUsbDevice() {
        return usbDevice;
    }

    @Override
    public String toString() {
        // Any list or text built from these objects shows just the type name, such as the value of
        // FIRST_USB_DEVICE.
        return deviceType;
    }
}
