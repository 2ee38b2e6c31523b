/*
 * Two face-check flags kept as strings, plus bitmap helpers that encode a bitmap as Base64 PNG and
 * halve the size of bitmap drawables.
 */
package com.fenmevia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ConfigState {

    public static String faceInBounds = "1";
    public static String faceFullyVisible = "1";

    /**
     * The bitmap as PNG, Base64 encoded.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT puts line breaks
        // into the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * A half-size copy of a bitmap drawable, for low-memory devices; other drawables as they are.
     */
    public static Drawable adjustDrawable(Context context, Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Integer halving clamped to at least one pixel: a 3x1 bitmap becomes 1x1 rather than 1x0,
        // and createScaledBitmap rejects a zero size.
        Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
        return new BitmapDrawable(context.getResources(), smaller);
    }
}
