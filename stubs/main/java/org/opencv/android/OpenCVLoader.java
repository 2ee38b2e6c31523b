/*
 * Stand-in for OpenCV's Android glue (org.opencv.android, shipped only in OpenCV's Android SDK):
 * initDebug hands on to org.openpnp:opencv, which loads its bundled native library for this
 * machine.
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
