package com.fenmevia.facedetection;

import android.graphics.Bitmap;

/**
 * The face capture screens leave their captured frame here for FaceImagePreviewActivity: the
 * original frame, the face as captured and the image the preview shows.
 */
public class FaceDetectionActivity {

    public static Bitmap originalBitmap;
    public static Bitmap capturedFaceBitmap;
    public static Bitmap previewFaceBitmap;
}
