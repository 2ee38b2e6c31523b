/*
 * Runs active face capture as a pipeline. Fotoapparat passes each front-camera frame to process,
 * which sizes the overlay and hands the bytes to FaceContourProcessor. Its success callback draws
 * the first face and calls judge with the frame bitmap. judge reads the static FacePosition
 * figures to count steady frames; on the first qualifying frame it leaves the bitmap in
 * FaceDetectionActivity and starts FaceImagePreviewActivity. steadyFrames and captured are shared
 * between judge and the detector callbacks. The camera runs between onResume and onPause.
 */
package com.fenmevia.facedetection.mlkit;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import org.opencv.android.OpenCVLoader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

/**
 * Active face capture: front camera frames go to the face contour detector, whose contour is
 * drawn over the preview. Once the face stays inside the frame with the nose near the centre of
 * the face for STEADY_FRAMES frames in a row, that frame is the captured face and
 * FaceImagePreviewActivity ends the capture.
 */
public class FaceContourDetectionActivity extends AppCompatActivity implements FrameProcessor {

    /**
     * This is the number of consecutive centred frames needed to capture. An off-centre frame or a
     * frame with no face resets the count to 0.
     */
    private static final int STEADY_FRAMES = 5;
    /** Largest offset of the nose from the face's centre, in percent of the face box. */
    private static final float MAX_DEVIATION = 10f;

    private GraphicOverlay graphicOverlay;
    private Fotoapparat camera;
    private final FaceContourProcessor processor = new FaceContourProcessor();
    private Bundle faceDetectionBundle;
    /**
     * The count is updated by judge and cleared by onDetectionSuccess when no face is found.
     */
    private int steadyFrames;
    /**
     * This is set on the first capture, so detector callbacks still in flight cannot start the
     * preview a second time.
     */
    private boolean captured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.face_contour_detection);
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        // The permission request is asynchronous, so setup continues below while the dialog is
        // pending.
        if (!PassiveFaceDetectionActivity.hasPermissions(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        // The frames are converted with OpenCV.
        OpenCVLoader.initDebug();
        // The front lens feeds camera_view, with this activity as frame processor, so every
        // preview frame reaches process().
        camera = Fotoapparat.with(this)
                .into((CameraView) findViewById(R.id.camera_view))
                .lensPosition(LensPositionSelectorsKt.front())
                .frameProcessor(this)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start and stop are paired with resume and pause, so the camera is released whenever the
        // screen is hidden.
        camera.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.stop();
    }

    /** Back cancels the capture, as the passive screen's back button does. */
    @Override
    public void onBackPressed() {
        ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(new HashMap<String, String>(),
                ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
        // super.onBackPressed is not called; finish alone closes the screen after the cancel is
        // reported.
        finish();
    }

    /** A front camera frame: the sensor's image turned a quarter counter-clockwise. */
    @Override
    public void process(Frame frame) {
        // Width and height are swapped because the frame is shown turned upright, so a 640x480
        // frame is mapped as 480x640. true mirrors x for the front camera.
        graphicOverlay.setCameraInfo(frame.getSize().height, frame.getSize().width, true);
        // ByteBuffer.wrap shares the frame's array without copying. ROTATION_90 and
        // CAMERA_FACING_FRONT tell the processor how to orient it.
        processor.processFrame(ByteBuffer.wrap(frame.getImage()), new FrameMetadata(frame.getSize().width,
                frame.getSize().height, FirebaseVisionImageMetadata.ROTATION_90, Camera.CameraInfo.CAMERA_FACING_FRONT), graphicOverlay);
    }

    /** FacePosition holds the figures of the last drawn face. */
    private void judge(Bitmap frame) {
        // Commas become dots before parsing, so "-3,25" reads as -3.25 and passes, while "12,00"
        // fails the 10 percent limit. parseFloat throws on FacePosition's initial empty strings,
        // so judge needs a face drawn first.
        boolean centred = !FacePosition.outsideFrame
                && Math.abs(Float.parseFloat(FacePosition.horizontalDeviation.replace(',', '.'))) < MAX_DEVIATION
                && Math.abs(Float.parseFloat(FacePosition.verticalDeviation.replace(',', '.'))) < MAX_DEVIATION;
        // With STEADY_FRAMES at 5, four centred frames followed by one off-centre frame drop the
        // count back to 0. Five in a row reach 5 and trigger the capture.
        steadyFrames = centred ? steadyFrames + 1 : 0;
        if (steadyFrames >= STEADY_FRAMES && !captured) {
            captured = true;
            // All three slots get the same full frame; no crop is made here, so the preview shows
            // and confirm encodes the whole frame.
            FaceDetectionActivity.originalBitmap = frame;
            FaceDetectionActivity.capturedFaceBitmap = frame;
            FaceDetectionActivity.previewFaceBitmap = frame;
            Intent intent = new Intent(this, FaceImagePreviewActivity.class)
                    .putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle)
                    .putExtra("IMAGE_CONFIG_DATA", "{\"face_detection_method\":\"Active\"}")
                    .putExtra("Is_Auto_Capture", "Y")
                    .putExtra("Response_Status_Code", ResponseStatusCode.SUCCESS);
            startActivity(intent);
            // Closing this screen means the preview's retry starts a fresh capture screen rather
            // than returning to this one.
            finish();
        }
    }

    private class FaceContourProcessor extends BaseFrameProcessor<List<FirebaseVisionFace>> {

        /**
         * The detector runs in FAST mode with ALL_CONTOURS, because the drawn graphic needs the
         * contour points.
         */
        private final FirebaseVisionFaceDetector detector = FirebaseVision.getInstance().getVisionFaceDetector(
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                        .setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS)
                        .build());

        @Override
        protected Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
            return detector.detectInImage(image);
        }

        @Override
        protected void onDetectionSuccess(@Nullable Bitmap bitmap, @NonNull List<FirebaseVisionFace> faces,
                                          @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay) {
            graphicOverlay.clear();
            // A frame without a face leaves the overlay cleared and breaks the steady run.
            if (faces.isEmpty()) {
                steadyFrames = 0;
                return;
            }
            // Only the first face in the list is drawn and judged; any others in the frame are
            // ignored.
            graphicOverlay.add(new FaceContourGraphic(graphicOverlay, faces.get(0), true, "Low"));
            judge(bitmap);
        }

        @Override
        protected void onDetectionFailure(@NonNull Exception e) {
            // A failure is only logged: steadyFrames keeps its value, so a failed frame neither
            // counts toward the run nor resets it.
            Log.e("FaceContourDetection", "detection failed: " + e);
        }
    }
}
