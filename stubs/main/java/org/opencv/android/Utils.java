/*
 * Stand-in for OpenCV's Android glue (org.opencv.android, shipped only in OpenCV's Android SDK):
 * matToBitmap copies the pixels of an 8-bit Mat of 1, 3 or 4 channels (gray, RGB, RGBA) into the
 * bitmap, which has the Mat's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int channels = mat.channels();
        byte[] data = new byte[(int) mat.total() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            int r = data[at] & 0xff;
            int g = channels == 1 ? r : data[at + 1] & 0xff;
            int b = channels == 1 ? r : data[at + 2] & 0xff;
            int a = channels == 4 ? data[at + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
