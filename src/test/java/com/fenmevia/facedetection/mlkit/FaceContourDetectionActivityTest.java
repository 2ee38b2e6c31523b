/*
 * Tests the ML Kit face contour flow. The end-to-end test feeds a drawn face through Fotoapparat
 * until the activity opens the preview screen, draws the overlay each pass, then confirms on the
 * preview and expects a face image in the result. The other tests cover BaseFrameProcessor running
 * a waiting frame after a failed detection, back cancelling with an empty map, and
 * FaceContourGraphic writing its position results into the static fields of FacePosition when it
 * is drawn.
 */
package com.fenmevia.facedetection.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;

import com.fenmevia.carddetection.CardDetectionModelActivityTest;
import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;

@RunWith(RobolectricTestRunner.class)
public class FaceContourDetectionActivityTest {

    @Test
    public void aCentredFaceIsCapturedAndReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecordingListener listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // An empty bundle means non-passive detection, which the preview intent is later checked
        // to carry.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceContourDetectionActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", new Bundle());
        ActivityController<FaceContourDetectionActivity> controller = Robolectric.buildActivity(FaceContourDetectionActivity.class, intent).setup();
        Matrix quarter = new Matrix();
        // Unlike the card frames, the scene is turned a quarter counterclockwise, giving a 640x480
        // frame that nv21 tags with rotation 90.
        quarter.postRotate(-90);
        // A skin-coloured oval whose top is at row 160, on a blue-grey background.
        Bitmap scene = face(Color.rgb(90, 120, 160), Color.rgb(235, 180, 150), 160);
        Frame frame = CardDetectionModelActivityTest.nv21(Bitmap.createBitmap(scene, 0, 0, 480, 640, quarter, false));

        // Robolectric runs no draw pass: the test draws the overlay as the display would.
        GraphicOverlay overlay = controller.get().findViewById(R.id.graphic_overlay);
        // An offscreen canvas the size of the overlay receives each drawing pass.
        Canvas display = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 30000;
        // Loops for up to 30 s until the activity starts another activity. Drawing the overlay
        // runs the graphics' draw, which, as the last test shows, is where FacePosition is
        // updated.
        while (shadowOf(controller.get()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Fotoapparat.giveFrame(frame);
            shadowOf(Looper.getMainLooper()).idle();
            overlay.draw(display);
        }
        // After a timeout this returns null and the next lines fail.
        Intent preview = shadowOf(controller.get()).getNextStartedActivity();
        // Pausing stops the frame flow before the preview screen is built from the started intent.
        controller.pause();
        assertEquals(FaceImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertFalse(preview.getBundleExtra("FACE_DETECTION_BUNDLE").getBoolean("IS_PASSIVE_FACE_DETECTION"));
        Robolectric.buildActivity(FaceImagePreviewActivity.class, preview).setup().get()
                .findViewById(R.id.confirm_btn).performClick();

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertFalse(listener.lastMap.get("FaceImage").isEmpty());
    }

    @Test
    public void aFailedDetectionLetsTheWaitingFrameRun() {
        final List<String> seen = new ArrayList<>();
        BaseFrameProcessor<String> processor = new BaseFrameProcessor<String>() {
            @Override
            protected Task<String> detectInImage(FirebaseVisionImage image) {
                seen.add("detect");
                // The first detection fails and every later one succeeds with "face".
                return seen.size() == 1 ? Tasks.<String>forException(new Exception("failed")) : Tasks.forResult("face");
            }

            @Override
            protected void onDetectionSuccess(Bitmap bitmap, String results, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                seen.add(results);
            }

            @Override
            protected void onDetectionFailure(Exception e) {
                seen.add(e.getMessage());
            }
        };
        // 24 bytes is 4*4*3/2, an NV21 buffer for a 4x4 image.
        FrameMetadata metadata = new FrameMetadata(4, 4, 0, 0);
        processor.processFrame(ByteBuffer.wrap(new byte[24]), metadata, null);
        // The second frame is submitted while the first detection is pending; the expected order
        // shows that it waits and runs only after the failure is handled.
        processor.processFrame(ByteBuffer.wrap(new byte[24]), metadata, null);
        // The task callbacks run on the main looper, so it is idled before the order is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("detect", "failed", "detect", "face"), seen);
    }

    @Test
    public void backCancelsWithAnEmptyMap() {
        RecordingListener listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // Launched without an intent or a camera grant, the activity must still cancel on back.
        FaceContourDetectionActivity activity = Robolectric.buildActivity(FaceContourDetectionActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(listener.lastMap.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGraphicFindsTheNoseAndTheFramesMargin() {
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        // Both the layout and the camera info match the 480x640 test image.
        overlay.layout(0, 0, 480, 640);
        overlay.setCameraInfo(480, 640, false);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

        // The oval spans x 140-340, centred on 240 = 480/2, so the horizontal deviation is 0.00;
        // the vertical one is 3.00. Commas are replaced for locales that use a decimal comma.
        new FaceContourGraphic(overlay, detect(face(Color.WHITE, Color.BLACK, 160)), true, "All").draw(canvas);
        assertFalse(FacePosition.outsideFrame);
        assertEquals("0.00", FacePosition.horizontalDeviation.replace(',', '.'));
        assertEquals("3.00", FacePosition.verticalDeviation.replace(',', '.'));

        // the top of this face reaches into the frame's top margin
        new FaceContourGraphic(overlay, detect(face(Color.WHITE, Color.BLACK, 20)), true, "Zero").draw(canvas);
        // The flag is static, so this second draw has to set it to true.
        assertTrue(FacePosition.outsideFrame);
    }

    /** An upright 480x640 image with a 200x320 face whose top is at the given row. */
    private static Bitmap face(int background, int face, int top) {
        Bitmap image = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        image.eraseColor(background);
        Paint paint = new Paint();
        paint.setColor(face);
        new Canvas(image).drawOval(140, top, 340, top + 320, paint);
        return image;
    }

    /**
     * Reads getResult() at once, so the detector's task must already be complete; get(0) throws if
     * no face was found.
     */
    private static FirebaseVisionFace detect(Bitmap image) {
        return FirebaseVision.getInstance().getVisionFaceDetector(new FirebaseVisionFaceDetectorOptions.Builder().build())
                .detectInImage(FirebaseVisionImage.fromBitmap(image)).getResult().get(0);
    }
}
