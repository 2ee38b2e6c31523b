/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls. A plain stand-in for an ML model. Its rule: the frame's border colour is the colour of its
 * top-left pixel; the face is the bounding box of the pixels whose red, green and blue differ from
 * it by more than 48 in all (FirebaseVisionFace tells the rest). A frame with no such pixel has no
 * face. The Task is complete when detectInImage returns.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector {

    private static final int TOLERANCE = 48;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        Bitmap bitmap = image.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = pixels[0];
        Rect box = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int difference = Math.abs(Color.red(c) - Color.red(border)) + Math.abs(Color.green(c) - Color.green(border))
                        + Math.abs(Color.blue(c) - Color.blue(border));
                if (difference > TOLERANCE) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        List<FirebaseVisionFace> faces = new ArrayList<>();
        if (box != null) {
            faces.add(new FirebaseVisionFace(box, 0));
        }
        return Tasks.forResult(faces);
    }
}
