/*
 * Tests CardDetectionModelActivity, the live camera card reader. The tests push synthetic NV21
 * frames in through Fotoapparat.giveFrame and idle the main looper so that results posted there
 * are delivered. cardFrame draws a card with number, expiry and name bands on a grey table and
 * turns it as a back camera would see it, and nv21 converts any bitmap into a frame. Each test
 * starts the SDK listener, registers a back camera and launches through launch, which keeps the
 * controller that stopCamera pauses afterwards. The tests cover a steady read, the short-number
 * fallback, the light, focus and glare filter, an error on the frame thread, exit, permission
 * denial and the template size on a wide screen.
 */
package com.fenmevia.carddetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;

@RunWith(RobolectricTestRunner.class)
public class CardDetectionModelActivityTest {

    private RecordingListener listener;
    private ActivityController<CardDetectionModelActivity> controller;

    @Before
    public void start() {
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // Registers one back-facing camera at id 0, so the activity has a camera to open under
        // Robolectric.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    private CardDetectionModelActivity launch() {
        // This activity takes its parameters inside a Bundle under "CARD_DETECTION_BUNDLE", not as
        // top-level extras.
        Bundle bundle = new Bundle();
        bundle.putString("loginId", "agent");
        bundle.putString("productName", "Card_Product");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetectionModelActivity.class)
                .putExtra("CARD_DETECTION_BUNDLE", bundle);
        // The controller is kept so stopCamera can pause the same activity.
        controller = Robolectric.buildActivity(CardDetectionModelActivity.class, intent).setup();
        // Runs the work that setup posted to the main looper before the test starts feeding
        // frames.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void stopCamera() {
        // Every test calls launch; without it, controller would be null here and this would throw.
        controller.pause();
    }

    /**
     * A 1280x720 NV21 frame of a grey table with a card on it, as the back camera sees a portrait
     * scene: turned a quarter clockwise. The card's number band reads number, its expiry band 08/27
     * and its name band JOHN SMITH.
     */
    static Frame cardFrame(String number) {
        // 560/383 ≈ 1.462, the same shape as the 1170:800 template checked in the wide-screen
        // test.
        Bitmap card = Bitmap.createBitmap(560, 383, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.rgb(200, 210, 220));
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(40);
        // The number baseline sits at 240/383 ≈ 63% of the card height, the expiry at 296/383 ≈
        // 77% and the name at 330/383 ≈ 86%.
        canvas.drawText(number, 20, 240, text);
        text.setTextSize(32);
        canvas.drawText("08/27", 270, 296, text);
        text.setTextSize(26);
        canvas.drawText("JOHN SMITH", 40, 330, text);
        Bitmap scene = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas table = new Canvas(scene);
        table.drawColor(Color.rgb(100, 100, 100));
        // Places the card at x 80-640 and y 448-831, so it is centred in the 720x1280 scene:
        // (720-560)/2 = 80 and (1280-383)/2 ≈ 448.
        table.drawBitmap(card, 80, 448, null);
        Matrix quarter = new Matrix();
        quarter.postRotate(90);
        // Turning the scene 90° makes a 1280x720 landscape frame, which nv21 tags with rotation
        // 90.
        return nv21(Bitmap.createBitmap(scene, 0, 0, 720, 1280, quarter, false));
    }

    /**
     * Builds a full-resolution Y plane followed by interleaved V,U pairs, one pair per 2x2 block;
     * for 1280x720 that is 921600 + 460800 = 1382400 bytes. The layout assumes even width and
     * height, which every caller here has.
     */
    public static Frame nv21(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Luma above 127 wraps to a negative byte, but the stored bits still hold the
                // unsigned 0-255 value that NV21 expects.
                yuv[y * width + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Each chroma row is width bytes long and holds width/2 V,U pairs, so an even
                    // x lands on the V byte and x+1 on the U byte.
                    int uv = width * height + (y / 2) * width + x;
                    yuv[uv] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
                    yuv[uv + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        // The rotation is always reported as 90, whatever the image shows; callers turn their
        // scenes to match.
        return new Frame(new Resolution(width, height), yuv, 90);
    }

    /** Gives the frame to the camera until the listener hears back, for at most a minute. */
    private void show(Frame frame) throws InterruptedException {
        // Loops until the first callback of any kind, up to 60 s, re-sending the frame every 100
        // ms and idling the main looper so that results reach the listener.
        long end = System.currentTimeMillis() + 60000;
        while (listener.calls.isEmpty() && System.currentTimeMillis() < end) {
            Fotoapparat.giveFrame(frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void aSteadyCardIsFoundAndRead() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        Frame card = cardFrame("4242 4242 4242 4242");
        show(card);
        // Eight more frames after the result prove that the activity reports only once: calls must
        // hold exactly one entry.
        for (int i = 0; i < 8; i++) {
            Fotoapparat.giveFrame(card);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals(Arrays.asList("onCardDetectionResultAvailable"), listener.calls);
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        // The spaces drawn in the number are gone from the reported value.
        assertEquals("4242424242424242", listener.lastMap.get("CardNumber"));
        assertEquals("08/27", listener.lastMap.get("CardExpiryDate"));
        assertEquals("JOHN SMITH", listener.lastMap.get("CardHolderName"));
        assertFalse(listener.lastMap.get("CARD").isEmpty());
    }

    @Test
    public void aNumberThatNeverHasSixteenDigitsFallsBackAfterTheAttemptLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        // A 15-digit number never reaches sixteen digits, yet the activity still reports SUCCESS
        // with those 15 digits and the expiry once its attempt limit is reached.
        show(cardFrame("4111 1111 1111 111"));

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertEquals("411111111111111", listener.lastMap.get("CardNumber"));
        assertEquals("08/27", listener.lastMap.get("CardExpiryDate"));
    }

    @Test
    public void framesThatFailTheLightFocusOrGlareCheckAreNotQueued() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionModelActivity activity = launch();
        // Three frames that should each be filtered out: dark is an all-black bitmap, plain is an
        // even grey of 150 with no edges, and glare is a grey field holding a 480x560 white block.
        Bitmap plain = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Bitmap glare = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        new Canvas(glare).drawColor(Color.rgb(100, 100, 100));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(glare).drawRect(400, 80, 880, 640, white);
        plain.eraseColor(Color.rgb(150, 150, 150));
        Frame dark = nv21(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        for (Frame frame : new Frame[]{dark, nv21(plain), nv21(glare)}) {
            // Five copies of each frame are given without idling in between.
            for (int i = 0; i < 5; i++) {
                Fotoapparat.giveFrame(frame);
            }
        }
        // The sleep lets background processing of all fifteen frames finish before the main looper
        // is idled.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        // The prompt label is unchanged, the overlay has no detected rectangles and the listener
        // has heard nothing, so none of the frames was queued.
        assertEquals("Align card inside rectangle", ((TextView) activity.findViewById(R.id.center_textview_label)).getText().toString());
        assertTrue(((FastFillView) activity.findViewById(R.id.overlay_view)).detectedRects.isEmpty());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void aFrameErrorOnTheCameraThreadIsShownWithoutThrowing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionModelActivity activity = launch();
        // as before the canvas is measured: the crop rectangle divides by zero
        ReflectionHelpers.setField(activity, "canvasWidth", 0);
        ReflectionHelpers.setField(activity, "canvasHeight", 0);
        Throwable[] thrown = new Throwable[1];
        // A separate thread gives the frame, as the camera thread would, and any Throwable that
        // escapes giveFrame is captured for the assertion.
        Thread camera = new Thread(() -> {
            try {
                Fotoapparat.giveFrame(cardFrame("4111 1111 1111 1111"));
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        camera.start();
        camera.join();
        // After join, idling the main looper lets the error toast posted by the activity appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("processFrame exc"));
    }

    @Test
    public void theExitButtonCancelsWithAnEmptyMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The exit button must report OPERATION_CANCEL with an empty map.
        launch().findViewById(R.id.exit_img_button).performClick();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(listener.lastMap.isEmpty());
    }

    @Test
    public void aDeniedCameraIsReported() {
        CardDetectionModelActivity activity = launch();
        // No grant was made, so the denial is answered directly and must report the failure and
        // finish the activity.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(listener.got(ResponseStatusCode.PERMISSION_NOT_GRANTED));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void onAWideScreenTheTemplateTakesItsHeightFirstAndKeepsItsShape() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FastFillView overlay = launch().findViewById(R.id.overlay_view);
        // The template's height is 93% of the overlay's height, within 1 px.
        assertEquals(overlay.getHeight() * 0.93, overlay.cardBounds.height(), 1);
        // The width then follows from the height at 1170/800 = 1.4625 (±0.01), so the template
        // keeps its shape.
        assertEquals(1170 / 800.0, overlay.cardBounds.width() / overlay.cardBounds.height(), 0.01);
    }
}
