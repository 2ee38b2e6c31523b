/*
 * Tests SignatureCaptureActivity, whose canvas is a SignCanvasLayout from the sign-capture
 * library. Strokes are drawn with CaptureSignatureActivityTest.stroke, and save writes a cropped
 * PNG into the library's folder on external storage. The image and the recorded points are
 * reported to the RecordingListener. Write-storage permission is granted before the screen opens,
 * so the file can be written.
 */
package com.fenmevia.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.dalrano.signcapture.constants.SignCaptureDirectoryConstants;
import com.dalrano.signcapture.layout.canvas.SignCanvasLayout;
import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SignatureCaptureActivityTest {

    private RecordingListener listener;
    private SignatureCaptureActivity activity;
    private View canvas;

    @Before
    public void startScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureCaptureActivity.class)
                .putExtra("SIGNATURE_CAPTURE_BUNDLE", new Bundle());
        activity = Robolectric.buildActivity(SignatureCaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        canvas = activity.findViewById(R.id.signature_canvas);
    }

    @Test
    public void saveWritesTheCroppedImageAndReportsThePoints() throws Exception {
        CaptureSignatureActivityTest.stroke(canvas, 10.4f, 20f, 30f, 40f, 50.6f, 60.2f);
        activity.findViewById(R.id.save_sign).performClick();

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        // The folder is the external storage root joined with the library's SEGURI_DATA path, and
        // one save must leave exactly one file there.
        File[] saved = new File(Environment.getExternalStorageDirectory() + SignCaptureDirectoryConstants.SEGURI_DATA).listFiles();
        assertEquals(1, saved.length);
        // The name is SignCapture_ followed by fourteen digits and .png.
        assertTrue(saved[0].getName().matches("SignCapture_\\d{14}\\.png"));
        // crop: x from round(10.4)=10 to round(50.6)=51, y from 20 to round(60.2)=60
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // Width is 51 − 10 = 41 and height is 60 − 20 = 40, from the rounded bounds in the comment
        // above.
        assertEquals(41, png.getWidth());
        assertEquals(40, png.getHeight());
        assertFalse(listener.lastMap.get("SignatureImage").isEmpty());

        // down, two moves and up: four samples, one series each
        JSONObject points = new JSONObject(listener.lastMap.get("SignatureDataCoordinates"));
        // Each coordinate key holds an array of series, and series 0 holds this stroke's samples.
        JSONArray x = points.getJSONArray("clickX_simple").getJSONArray(0);
        assertEquals(4, x.length());
        // Unlike the crop, the reported coordinates keep their fractions.
        assertEquals(10.4, x.getDouble(0), 0.01);
        assertEquals(60.2, points.getJSONArray("clickY_simple").getJSONArray(0).getDouble(3), 0.01);
        assertEquals(4, points.getJSONArray("time_simple").getJSONArray(0).length());
        // Times come from SystemClock.uptimeMillis, so they are positive.
        assertTrue(points.getJSONArray("time_simple").getJSONArray(0).getLong(0) > 0);
        // Pressure is reported as 0 for this stroke.
        assertEquals(0, points.getInt("pressure"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStrokePastTheEdgeIsCroppedToTheCanvas() {
        // The second point lies at x = −5, off the canvas. x is bounded to 0..10, giving width 10,
        // and y runs 20..30, giving height 10.
        CaptureSignatureActivityTest.stroke(canvas, 10f, 20f, -5f, 30f);
        activity.findViewById(R.id.save_sign).performClick();

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        File[] saved = new File(Environment.getExternalStorageDirectory() + SignCaptureDirectoryConstants.SEGURI_DATA).listFiles();
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(10, png.getWidth());
        assertEquals(10, png.getHeight());
    }

    @Test
    public void aFailedSaveGivesNoPath() {
        CaptureSignatureActivityTest.stroke(canvas, 10f, 20f, 30f, 40f);
        // Removing the target folder before saving makes saveCanvasImage return null instead of a
        // path.
        new File(Environment.getExternalStorageDirectory() + SignCaptureDirectoryConstants.SEGURI_DATA).delete();
        assertNull(((SignCanvasLayout) canvas).saveCanvasImage("1"));
    }

    @Test
    public void saveWithoutAStrokeOnlyShowsTheHint() {
        activity.findViewById(R.id.save_sign).performClick();
        assertEquals(activity.getString(R.string.signature_msg), ShadowToast.getTextOfLatestToast());
        // Without a stroke, save only shows the hint and reports nothing.
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void backCancelsWithAnEmptyMap() {
        activity.findViewById(R.id.back_img_button).performClick();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        // Cancelling reports an empty result map.
        assertTrue(listener.lastMap.isEmpty());
    }
}
