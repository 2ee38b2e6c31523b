/*
 * Tests BarcodeScannerActivity, which on setup starts the ZXing CaptureActivity for a result and
 * turns the scanned text into an XML element read back through a static getter. It also checks
 * that the capture screen takes its orientation from the SDK setting and that its back button
 * closes it.
 */
package com.fenmevia.scanbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Button;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.R;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {

    @Test
    public void theScannedTextBecomesTheRequestsBarcodeElement() {
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        // Setup starts CaptureActivity for a result; the test takes that intent so it can answer
        // it.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Feeds back RESULT_OK with the scanned text. The angle brackets in "ID<42>" must come out
        // as &lt; and &gt; inside the element.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ID<42>"));
        assertEquals("<Barcode_Data>ID&lt;42&gt;</Barcode_Data>", BarcodeScannerActivity.getBarcodeXml());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScannerTakesTheOrientationTheSettingAsks() {
        // The orientation follows the setting, not the device. Landscape is requested under the
        // default configuration, and portrait is requested even after the qualifiers switch the
        // device to landscape.
        ImageProcessingSDK.setIsBarcodeScreenPortrait(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, scanner().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        ImageProcessingSDK.setIsBarcodeScreenPortrait(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner().getRequestedOrientation());
    }

    /**
     * Builds a fresh scanner so the current setting is read, then opens the CaptureActivity from
     * the intent it starts.
     */
    private static CaptureActivity scanner() {
        BarcodeScannerActivity activity = Robolectric.buildActivity(BarcodeScannerActivity.class).setup().get();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
    }

    @Test
    public void theCaptureScreenShowsTheScannerAndBackClosesIt() {
        // CaptureActivity built without any intent must still show the barcode view.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity capture = controller.get();
        assertNotNull((DecoratedBarcodeView) capture.findViewById(R.id.zxing_barcode_scanner));
        ((Button) capture.findViewById(R.id.back_btn_barcode_scan)).performClick();
        assertTrue(capture.isFinishing());
    }
}
