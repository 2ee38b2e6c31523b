/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls.
 * An image from a Bitmap, or from NV21 bytes with their metadata; getBitmap gives it upright
 * (the NV21 pixels converted to RGB and turned by the metadata's rotation).
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;

public class FirebaseVisionImage {

    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    public static FirebaseVisionImage fromByteArray(byte[] nv21, FirebaseVisionImageMetadata metadata) {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (metadata.getRotation() != FirebaseVisionImageMetadata.ROTATION_0) {
            Matrix turn = new Matrix();
            turn.postRotate(90 * metadata.getRotation());
            frame = Bitmap.createBitmap(frame, 0, 0, width, height, turn, true);
        }
        return new FirebaseVisionImage(frame);
    }

    public static FirebaseVisionImage fromByteBuffer(ByteBuffer buffer, FirebaseVisionImageMetadata metadata) {
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] nv21 = new byte[copy.remaining()];
        copy.get(nv21);
        return fromByteArray(nv21, metadata);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
