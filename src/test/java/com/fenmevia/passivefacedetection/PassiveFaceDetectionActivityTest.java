/*
 * Drives PassiveFaceDetectionActivity end to end under Robolectric. Setup grants the camera, sets
 * the model version and key in ImageStore, starts the SDK with a RecordingListener, writes the
 * encrypted model and clears the loaded bytes. launch starts the activity in liveness mode with
 * the threshold bundle. Tests then feed camera frames through Fotoapparat.giveFrame until the
 * activity starts FaceImagePreviewActivity. The listener's recorded calls, status and result map
 * show what was reported, and some tests also check a local IdServer or reflected fields. Tests
 * change the bundle before calling launch.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.AppState;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.servers.IdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.preview.Frame;

@RunWith(RobolectricTestRunner.class)
public class PassiveFaceDetectionActivityTest {

    private RecordingListener listener;
    private ActivityController<PassiveFaceDetectionActivity> controller;
    private final Bundle bundle = new Bundle();

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ImageStore.setModelVersion("7");
        ImageStore.setModelKey(Base64.encodeToString(FaceScenes.KEY, Base64.NO_WRAP));
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // The folder name joins the prefix with the model version "7" set above.
        File model = new File(AppState.filesRoot + "PassiveFaceTrainingModel_7", AppState.modelFileName);
        model.getParentFile().mkdirs();
        // The file is stored encrypted with the same key that ImageStore was given.
        Files.write(model.toPath(), FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY));
        // This is cleared after the file is written, so the activity has to load this file rather
        // than reuse bytes from an earlier test.
        ReflectionHelpers.setStaticField(ModelFileLoader.class, "modelBytes", null);
        bundle.putInt("PASSIVE_FACEDETECTION_THRESHOLD", 90);
        bundle.putInt("SPOOF_DETECTION_THRESHOLD", 80);
        bundle.putInt("EYES_OPEN_THRESHOLD", 40);
    }

    private PassiveFaceDetectionActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassiveFaceDetectionActivity.class)
                .putExtra("APP_MODE", FaceProcessor.ProcessingMode.LivenessPrediction)
                .putExtra("FACE_DETECTION_BUNDLE", bundle);
        controller = Robolectric.buildActivity(PassiveFaceDetectionActivity.class, intent).setup();
        // Runs posted main-thread work so that startup has finished before a test looks at the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void stop() {
        // controller is set only by launch, and every test here calls launch, so it is never null
        // at this point.
        controller.pause();
    }

    /** Shows the frame until the screen hands over to the preview, for at most a minute. */
    private Intent showUntilPreview(Frame frame) throws InterruptedException {
        // The same frame is fed repeatedly, idling the main looper so posted results are handled
        // and sleeping so background detection gets time. peek leaves the started intent in place,
        // so getNextStartedActivity can still return it. If a minute passes with no preview, this
        // returns null and preview then fails.
        long end = System.currentTimeMillis() + 60000;
        while (shadowOf(controller.get()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Fotoapparat.giveFrame(frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    private FaceImagePreviewActivity preview(Intent intent) {
        // Confirms the hand-over went to the preview, then builds that preview from the same
        // intent so its buttons can be pressed.
        assertEquals(FaceImagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FaceImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void aLiveFaceIsPreviewedAndConfirmed() throws Exception {
        launch();
        FaceImagePreviewActivity preview = preview(showUntilPreview(FaceScenes.liveFace()));
        // Nothing is reported until the user confirms in the preview.
        assertTrue(listener.calls.isEmpty());
        preview.findViewById(R.id.confirm_btn).performClick();

        assertEquals("onFaceDetectionResultAvailable", listener.calls.get(0));
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertFalse(listener.lastMap.get("FaceImage").isEmpty());
        // The reported image is also kept in ImageStore.
        assertEquals(listener.lastMap.get("FaceImage"), ImageStore.getFaceImage());
        // Inside the oval the face shows through the overlay.
        byte[] png = Base64.decode(listener.lastMap.get("FaceImage"), Base64.DEFAULT);
        Bitmap face = BitmapFactory.decodeByteArray(png, 0, png.length);
        int centre = face.getPixel(face.getWidth() / 2, face.getHeight() / 2);
        // Each channel may differ by up to 20 from the expected tone (235, 160, 130) at the image
        // centre.
        assertEquals(235, Color.red(centre), 20);
        assertEquals(160, Color.green(centre), 20);
        assertEquals(130, Color.blue(centre), 20);
        JSONObject metadata = new JSONObject(listener.lastMap.get("IMAGE_CONFIG_DATA"));
        // The average liveness is stored as text and must reach 0.9 for this scene.
        assertTrue(Float.parseFloat(metadata.getString("avgLiveness")) >= 0.9f);
        assertEquals("Passive", metadata.getString("face_detection_method"));
    }

    @Test
    public void aSpoofIsReportedAsNoLiveFaceAndToldTheServer() throws Exception {
        IdServer server = new IdServer();
        // With OFFLINE_BACKGROUND_CALL set, the credentials, product name and server URL below let
        // the activity post the result to the local IdServer.
        bundle.putBoolean("OFFLINE_BACKGROUND_CALL", true);
        bundle.putString("loginId", "agent");
        bundle.putString("password", "secret");
        bundle.putString("productName", "Face_Product");
        bundle.putString("IDServerUrl", server.url("/upsert"));
        launch();
        preview(showUntilPreview(FaceScenes.coldFace()));
        assertTrue(listener.got(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
        // A spoof reports an empty result map, with no image.
        assertTrue(listener.lastMap.isEmpty());

        // The upload happens off the test thread, so the test polls for up to ten seconds for the
        // first request before stopping the server.
        long end = System.currentTimeMillis() + 10000;
        while (server.requests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        server.stop();
        // The request XML nests the flag under the product name from the bundle, with
        // Live_Face_Detected set to N.
        assertTrue(server.requests.get(0).contains("<Face_Product><IDmission_Image_Processing><Customer_Photo_Processing><Live_Face_Detected>N"));
    }

    @Test
    public void withoutThresholdKeysASpoofIsStillSpotted() throws Exception {
        // With all three thresholds removed, the activity must fall back on its own values and
        // still reject the cold face.
        bundle.remove("PASSIVE_FACEDETECTION_THRESHOLD");
        bundle.remove("SPOOF_DETECTION_THRESHOLD");
        bundle.remove("EYES_OPEN_THRESHOLD");
        launch();
        preview(showUntilPreview(FaceScenes.coldFace()));
        assertTrue(listener.got(ResponseStatusCode.LIVE_FACE_NOT_DETECTED));
    }

    @Test
    public void afterACameraSwitchFacesAreStillDetected() throws Exception {
        // ALLOW_BOTH_CAMERA is set so that the switch can be used; the test passes only if a face
        // is still found and the preview opens.
        bundle.putBoolean("ALLOW_BOTH_CAMERA", true);
        launch().findViewById(R.id.camera_switch).performClick();
        preview(showUntilPreview(FaceScenes.liveFace()));
    }

    @Test
    public void theFirstFrameAfterTheModelArrivesStopsTheFirstAnalyzer() throws Exception {
        File model = new File(AppState.filesRoot + "PassiveFaceTrainingModel_7", AppState.modelFileName);
        // The bytes stay loaded, as a download's validation leaves them; the file comes later.
        new ModelFileLoader(model.getPath(), ImageStore.getModelKey());
        byte[] bytes = Files.readAllBytes(model.toPath());
        model.delete();
        ImageProcessingSDK.setIsModelDownloaded(false);
        PassiveFaceDetectionActivity activity = launch();
        FaceProcessor first = ReflectionHelpers.getField(activity, "faceProcessor");

        // Restoring the file and the flag before a single frame means that frame alone must make
        // the activity swap in a new FaceProcessor.
        Files.write(model.toPath(), bytes);
        ImageProcessingSDK.setIsModelDownloaded(true);
        Fotoapparat.giveFrame(FaceScenes.liveFace());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ReflectionHelpers.getField(activity, "faceProcessor"));
        // The replaced processor's detectionThreadA must have ended, not kept running alongside
        // the new one.
        assertFalse(((Thread) ReflectionHelpers.getField(first, "detectionThreadA")).isAlive());
    }

    @Test
    public void noFaceForFifteenSecondsTimesOut() {
        launch();
        // Moves the main looper's clock 16 seconds ahead without feeding any frame, one second
        // past the fifteen in the test name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(next);
        // A timeout still hands over to the preview screen, and the listener gets
        // OPERATION_TIMEOUT.
        preview(next);
        assertTrue(listener.got(ResponseStatusCode.OPERATION_TIMEOUT));
    }

    @Test
    public void theBackButtonCancels() {
        launch().findViewById(R.id.back_img_button).performClick();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        // Cancelling reports an empty result map.
        assertTrue(listener.lastMap.isEmpty());
    }
}
