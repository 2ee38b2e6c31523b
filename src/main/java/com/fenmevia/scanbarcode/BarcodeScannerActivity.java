/*
 * Launches the ZXing scanner as soon as the screen is created. The screen closes when the result
 * comes back, and the scanned text stays in a static field that getBarcodeXml turns into an
 * escaped Barcode_Data element.
 */
package com.fenmevia.scanbarcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.common.StringUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Opens the barcode scanner and keeps the last text it read for the face matching request.
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    /**
     * Static, so the text outlives this activity and stays available to the request built later.
     */
    private static String barcodeText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this).setCaptureActivity(CaptureActivity.class).setOrientationLocked(false).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns null contents. The earlier text is then kept, not cleared.
        if (result != null && result.getContents() != null) {
            barcodeText = result.getContents();
        }
        // The screen closes whether or not anything was read.
        finish();
    }

    /**
     * The request's barcode element, or "" when nothing was scanned.
     */
    public static String getBarcodeXml() {
        // Without a scan, the request gets no Barcode_Data element at all.
        if (StringUtils.isEmpty(barcodeText)) {
            return "";
        }
        return "<Barcode_Data>" + StringEscapeUtils.escapeXml10(barcodeText) + "</Barcode_Data>";
    }
}
