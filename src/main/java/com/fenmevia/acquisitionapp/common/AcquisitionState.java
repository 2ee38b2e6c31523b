package com.fenmevia.acquisitionapp.common;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The images of the current acquisition and its form key. An instance is a card template.
 */
public class AcquisitionState {

    public static Map<String, String> capturedImages = new HashMap<>();
    public static Map<String, String> processedImages = new HashMap<>();
    private static String formKey;

    public int width;
    public int height;

    /**
     * One key per session: made on first use and kept.
     */
    public static synchronized String getFormKey() {
        if (formKey == null) {
            formKey = UUID.randomUUID().toString().replace("-", "");
        }
        return formKey;
    }

    public static String getCustomFormKey() {
        return getFormKey();
    }

    public double getAspectRatio() {
        return (double) width / height;
    }
}
