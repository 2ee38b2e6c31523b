/*
 * Feeds camera preview frames to an on-device face detector and hands each result to a listener.
 * process drops frames while one detection is in flight, using a synchronized flag that both the
 * success callback and onFailure clear. Each frame is wrapped as an NV21 image tagged with a
 * rotation chosen from sensorRotated and the device model.
 */
package com.fenmevia.passivefacedetection;

import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.util.List;

public class MlKitFaceProcessor implements OnFailureListener, FrameProcessor {

    static String logTag = "MlKitProcessor";

    private final FirebaseVisionFaceDetector detector;
    /**
     * True from the moment a frame is submitted until the detector reports success or failure; it
     * is read and written through the synchronized accessors.
     */
    boolean processing = false;
    public boolean sensorRotated;
    private FacesDetectedListener listener;

    public MlKitFaceProcessor(FacesDetectedListener listener) {
        // Fast performance mode with all contours, all classifications and face tracking enabled.
        FirebaseVisionFaceDetectorOptions faceDetectorOpts =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                        .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                        .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                        .enableTracking()
                        .build();

        this.listener = listener;
        detector = FirebaseVision.getInstance().getVisionFaceDetector(faceDetectorOpts);
    }

    protected synchronized boolean isProcessing() {
        return processing;
    }

    protected synchronized void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    public void process(final Frame f) {
        if (isProcessing()) {
            // A frame is still being processed. Drop this one.
            return;
        }

        // Without sensorRotated the image is always tagged as rotated 90 degrees; with it, the
        // listed device models keep 90 and every other device uses 270.
        int rotation = FirebaseVisionImageMetadata.ROTATION_90;

        if(sensorRotated)
        {
          if(   Build.MODEL.equalsIgnoreCase("Nexus 6")||
                  Build.MODEL.equalsIgnoreCase(" 6") ||
                  Build.MODEL.equalsIgnoreCase("SVT4000 SE") ||
                  Build.MODEL.equalsIgnoreCase("Nexus 6P"))
              rotation = FirebaseVisionImageMetadata.ROTATION_90;
          else
              rotation = FirebaseVisionImageMetadata.ROTATION_270;
        }

        // prevent picking up another frame while this one is processed
        setProcessing(true);
        Log.d(logTag, "process");

        FirebaseVisionImageMetadata config = new FirebaseVisionImageMetadata.Builder()
                .setFormat(ImageFormat.NV21)
                .setWidth(f.getSize().width).setHeight(f.getSize().height)
                .setRotation(rotation).build();

        // Width and height come from the frame's own size and must describe the NV21 byte array
        // for the detector to read it.
        final FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(f.getImage(), config);
        detector.detectInImage(image)
                .addOnSuccessListener(
                        faces ->
                        {
                           // The flag is cleared before the listener runs, so a new frame can
                           // start detection while the listener is still handling this one.
                           setProcessing(false);
                           listener.onFacesDetected(image, faces);
                        })
                .addOnFailureListener(this);
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        Log.d(logTag, "Fail");
        // Clearing the flag lets the next frame through after a failed detection; the listener is
        // not called for this frame.
        setProcessing(false);
    }
    interface FacesDetectedListener {
        void onFacesDetected(FirebaseVisionImage image, List<FirebaseVisionFace> faces);
    }

}
