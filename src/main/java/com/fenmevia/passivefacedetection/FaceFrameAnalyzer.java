/*
 * Measures per-frame lighting and head pose for face detection results. computeImageMetrics scans
 * every pixel of a whole frame to get its mean brightness and the share of pixels at or above a
 * bound, then compares a brightness score against that share. isFaceDark crops the largest
 * detected face and measures its share of dark pixels, and isFrontal checks that face's yaw.
 * Results are left in public fields, so callers read them after the matching call, and one
 * instance carries values such as darkPercent from frame to frame.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;

import java.util.List;

public class FaceFrameAnalyzer {

    public float aboveThresholdRatio = 0.0f;
    public float darkPixelRatio = 0.0f;
    public float meanBrightness = 0.0f;
    public float abovePercent = 0.0f;
    public float darkPercent = 0.0f;
    public float brightnessScore = 0.0f;
    public boolean brightnessOk;
    public boolean isDark;
    public float headEulerY = 0.0f;
    /**
     * Pixel buffer sized from the first frame's bitmap and reused for each later frame.
     */
    private int[] pixels = null;



    void computeImageMetrics(FirebaseVisionImage image, int bound) {

        final Bitmap bitmap = image.getBitmap();

        if (pixels == null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        }
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Each frame's sums start from zero.
        aboveThresholdRatio = 0;
        meanBrightness = 0;
        int ctr = 0;
        // The counter walks the buffer in storage order, so every pixel is read once whatever the
        // loop variable names suggest.
        for (int h = 0; h < bitmap.getWidth(); h++) {
            for (int w = 0; w < bitmap.getHeight(); w++) {
                final int value = pixels[ctr++];
                int r = (value >> 16) & 0xff;
                int g = (value >> 8) & 0xff;
                int b = (value >> 0) & 0xff;
                // Brightness is the integer mean of the three colour channels, ignoring alpha; for
                // r=100, g=101, b=102 it is 303 / 3 = 101.
                int avg = (r+g+b) /3;
                aboveThresholdRatio += (avg >= bound)? 1.0f : 0.0f;
                meanBrightness += avg;


            }
        }

        meanBrightness /= (bitmap.getWidth() * bitmap.getHeight());
        aboveThresholdRatio /= (bitmap.getWidth() * bitmap.getHeight());
        abovePercent = aboveThresholdRatio * 100;
        // Example: a mean of 150 gives (150 - 50) / 10 = 10 plus FaceProcessor.sampleCounter; with
        // that counter at 0 and 8% of pixels above the bound, 10 > 8 makes brightnessOk true.
        brightnessScore = ((meanBrightness - 50) /10 ) + FaceProcessor.sampleCounter;
        brightnessOk = brightnessScore > abovePercent;

        Log.d("MainActivity", "ImageMetrics Mean: " + meanBrightness);
        Log.d("MainActivity", "ImageMetrics Above Threshold:" + aboveThresholdRatio);

    }

    boolean isFrontal(List<FirebaseVisionFace> faces){

        FirebaseVisionFace face = getLargestFace(faces);
        if(face != null){
            headEulerY = face.getHeadEulerAngleY();
            // Yaw from -15 to 15 degrees inclusive counts as frontal, so 15.0 passes and 15.1
            // fails; with no face the method returns false and headEulerY keeps its last value.
            if(headEulerY>15 || headEulerY<-15){
                Log.d("EULER", "EULER Y: " + headEulerY + " res: false");
                return false;
            }else{
                Log.d("EULER", "EULER Y: " + headEulerY + " res: true");
                return true;
            }

        }
        return false;
    }

    protected FirebaseVisionFace getLargestFace(List<FirebaseVisionFace> faces){
        FirebaseVisionFace largestFace = null;
        if (faces != null && faces.size() > 0) {
            largestFace = faces.get(0);
            for (FirebaseVisionFace face : faces) {

                // Compares bounding box areas; the strict comparison keeps the earlier face on a
                // tie, and a null or empty list yields null.
                if ((face.getBoundingBox().width() * face.getBoundingBox().height()) > (largestFace.getBoundingBox().width() * largestFace.getBoundingBox().height()) ) {
                    largestFace = face;
                }
            }
        }
        return largestFace;
    }

    boolean isFaceDark(FirebaseVisionImage image, List<FirebaseVisionFace> faces)
    {
        if (faces != null && faces.size() > 0) {

            FirebaseVisionFace largestFace = getLargestFace(faces);
            final Rect bounds = largestFace.getBoundingBox();
            final Bitmap bitmap = image.getBitmap();


            // The crop runs only when the box starts strictly inside the left and top edges;
            // otherwise, as with no faces, darkPercent keeps the previous call's value and that
            // value decides the result.
            if (bounds.left > 0 && bounds.top > 0 ) {
                // Width and height are clamped to the frame edge: for a 480-wide frame, left 400
                // and width 120 give 400 + 120 = 520 > 480, so 480 - 400 = 80 columns are taken.
                final Bitmap face = Bitmap.createBitmap(bitmap, bounds.left, bounds.top,
                        (bounds.left + bounds.width() > bitmap.getWidth())? bitmap.getWidth() - Math.max(bounds.left,0) : bounds.width(),
                        (bounds.top + bounds.height() > bitmap.getHeight())? bitmap.getHeight() - Math.max(bounds.top,0) : bounds.height());

                final int[] headPixels = new int[face.getWidth()* face.getHeight()];
                face.getPixels(headPixels, 0, face.getWidth(), 0, 0, face.getWidth(), face.getHeight());

                int ctr = 0;
                darkPixelRatio = 0;
                for (int h=0;h <face.getWidth(); h++)
                {
                    for(int w = 0; w < face.getHeight(); w++)
                    {
                        final int value = headPixels[ctr++];
                        int r = (value >> 16) & 0xff;
                        int g = (value >> 8) & 0xff;
                        int b = (value >> 0) & 0xff;
                        int avg = (r+g+b) /3;

                        // A pixel counts as dark when its channel mean is 50 or less.
                        darkPixelRatio += (avg <= 50)? 1.0f : 0.0f;

                    }
                }
                darkPixelRatio /= (face.getWidth()* face.getHeight());
                darkPercent = darkPixelRatio * 100;
            }

        }

        // More than 70% dark pixels marks the face as dark; exactly 70% does not.
        isDark = (darkPercent > 70);
        return isDark;
    }
}
