/*
 * Tests FaceImagePreviewActivity's retry and skip-preview paths. Before each test, a 40x60 bitmap
 * is placed in FaceDetectionActivity's static captured and preview fields, which the preview
 * screen reads, and the bundle is marked as passive detection. open launches the preview with that
 * bundle, "{}" as the image config data, a retry count of 1 and a SUCCESS status.
 */
package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceImagePreviewActivityTest {

    private RecordingListener listener;
    /**
     * JUnit creates a new test instance for each test, so each test starts with a fresh bundle and
     * may add keys before calling open.
     */
    private final Bundle bundle = new Bundle();

    @Before
    public void capture() {
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        Bitmap face = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // These are static fields, so the values persist across tests until they are reassigned
        // here.
        FaceDetectionActivity.capturedFaceBitmap = face;
        FaceDetectionActivity.previewFaceBitmap = face;
        bundle.putBoolean("IS_PASSIVE_FACE_DETECTION", true);
    }

    private FaceImagePreviewActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceImagePreviewActivity.class)
                .putExtra("FACE_DETECTION_BUNDLE", bundle)
                .putExtra("IMAGE_CONFIG_DATA", "{}")
                .putExtra("Retry_Count", 1)
                .putExtra("Response_Status_Code", ResponseStatusCode.SUCCESS);
        return Robolectric.buildActivity(FaceImagePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void retryStartsTheFaceScreenAgainWithTheBundleAndCount() {
        FaceImagePreviewActivity preview = open();
        // Because the bundle marks passive detection, retry must restart
        // PassiveFaceDetectionActivity, passing the bundle and the count of 1 unchanged and
        // sending no callback.
        preview.findViewById(R.id.retry_btn).performClick();

        Intent again = shadowOf(preview).getNextStartedActivity();
        assertEquals(PassiveFaceDetectionActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBundleExtra("FACE_DETECTION_BUNDLE").getBoolean("IS_PASSIVE_FACE_DETECTION"));
        assertEquals(1, again.getIntExtra("Retry_Count", 0));
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void withoutThePreviewScreenTheFaceIsConfirmedAtOnce() {
        // The key must be set before open, because the activity confirms during setup: it reports
        // SUCCESS with the config data and finishes without showing anything.
        bundle.putBoolean("SHOW_PREVIEW_SCREEN", false);
        FaceImagePreviewActivity preview = open();
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertEquals("{}", listener.lastMap.get("IMAGE_CONFIG_DATA"));
        assertTrue(preview.isFinishing());
    }
}
