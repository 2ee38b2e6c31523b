/*
 * Hosts a barcode scan screen whose orientation comes from an ImageProcessingSDK flag, with a
 * CaptureManager doing the scanning. onCreate sets the orientation, inflates the layout, builds
 * the manager from the intent and saved state, and starts decoding. The later lifecycle,
 * saved-state and permission callbacks are each passed on to that manager. Key presses go to the
 * scanner view first, and only the on-screen button leaves the screen.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.R;

/**
 * Simple activity that starts a scan with the default options.
 */
public class CaptureActivity extends Activity {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True requests portrait; any other value requests landscape.
        if (ImageProcessingSDK.getIsBarcodeScreenPortrait() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        barcodeScannerView = initializeContent();
        Button backButton = findViewById(R.id.back_btn_barcode_scan);
        capture = new CaptureManager(this, barcodeScannerView);
        // The manager is configured from the intent and saved state before decode starts the scan.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The portrait request comes after finish, so it is made while this activity is
                // already finishing.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    /**
     * Override to use a different layout.
     *
     * @return the DecoratedBarcodeView
     */
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.zxing_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not handle reach the default
        // handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The system back action is ignored; the on-screen back button closes this screen.
    }
}
