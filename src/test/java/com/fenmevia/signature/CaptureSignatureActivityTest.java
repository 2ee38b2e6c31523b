/*
 * Exercises CaptureSignatureActivity and its SignatureView pad. Setup starts the SDK with a
 * RecordingListener and opens the screen with a transparent background. Tests draw with synthetic
 * touch events, press save, clear or back, and check listener calls, the saved PNG and the
 * ImageStore and XML getters. stroke is package-visible and static so SignatureCaptureActivityTest
 * can reuse it.
 */
package com.fenmevia.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureSignatureActivityTest {

    private RecordingListener listener;
    private CaptureSignatureActivity activity;
    private SignatureView pad;

    @Before
    public void startScreen() {
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        Bundle bundle = new Bundle();
        // A transparent pad lets the save test check that empty areas are filled with white.
        bundle.putBoolean("isTransparentBackground", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureSignatureActivity.class)
                .putExtra("SIGNATURE_CAPTURE_BUNDLE", bundle);
        activity = Robolectric.buildActivity(CaptureSignatureActivity.class, intent).setup().get();
        // Runs posted main-thread tasks so the screen is settled before the pad is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        pad = activity.findViewById(R.id.signature_view);
    }

    /**
     * Sends one stroke: DOWN at the first pair, MOVE at each further pair, and UP repeating the
     * last pair. For example, 20,20,60,40,100,60 gives DOWN (20,20), MOVE (60,40), MOVE (100,60)
     * and UP (100,60). All events share one timestamp, and at least one pair is required.
     */
    static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    @Test
    public void strokeThenSaveReportsTheWhiteBackedDrawing() {
        stroke(pad, 20, 20, 60, 40, 100, 60, 140, 80);
        assertFalse(pad.isBlank());
        activity.findViewById(R.id.save_sign).performClick();

        assertEquals("onCaptureSignatureFinished", listener.calls.get(0));
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        String image = listener.lastMap.get("SignatureImage");
        // The Base64 text must contain no line breaks, so it can sit inside the XML element.
        assertFalse(image.contains("\n"));
        byte[] png = Base64.decode(image, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The saved image is as wide as the pad, so it is not cropped.
        assertEquals(pad.getWidth(), bitmap.getWidth());
        // the transparent pad is saved over white; the stroke keeps the pen colour
        assertEquals(Color.WHITE, bitmap.getPixel(bitmap.getWidth() - 2, bitmap.getHeight() - 2));
        // (80,50) lies on the segment from (60,40) to (100,60): halfway in x gives 40 + 10 = 50 in
        // y. That pixel must be ink, with little red and more blue than red.
        int ink = bitmap.getPixel(80, 50);
        assertTrue(Color.red(ink) < 64 && Color.blue(ink) > Color.red(ink));
        assertEquals(image, ImageStore.getSignatureImage());
        // The XML wraps exactly the same Base64 text that was reported.
        assertEquals("<Signature_Data><Signature_Image>" + image + "</Signature_Image></Signature_Data>",
                CaptureSignatureActivity.getSignatureXml());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveOnABlankPadOnlyShowsTheHint() {
        activity.findViewById(R.id.save_sign).performClick();
        // A blank save only shows signature_msg as a toast, reports nothing and leaves the screen
        // open.
        assertEquals(activity.getString(R.string.signature_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(listener.calls.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearEmptiesThePad() {
        stroke(pad, 20, 20, 60, 40, 100, 60);
        activity.findViewById(R.id.clear_pad).performClick();
        assertTrue(pad.isBlank());
    }

    @Test
    public void backButtonCancelsWithAnEmptyMap() {
        activity.findViewById(R.id.back_img_button).performClick();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(listener.lastMap.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPadWithNoSizeDrawsNothing() {
        SignatureView empty = new SignatureView(activity, null);
        // With zero width and height, drawing must leave getSignatureBitmap null.
        empty.layout(0, 0, 0, 0);
        empty.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(empty.getSignatureBitmap() == null);
    }

    @Test
    public void emptyStoreGivesNoSignatureXml() {
        ImageStore.setSignatureImage(null);
        // With no image stored, the getter returns an empty string rather than empty tags.
        assertEquals("", CaptureSignatureActivity.getSignatureXml());
    }
}
