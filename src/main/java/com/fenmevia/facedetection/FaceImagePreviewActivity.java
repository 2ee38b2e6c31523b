/*
 * In onCreate the activity reads its status and bundle from the starting intent. A non-success
 * status is reported at once; otherwise the preview bitmap left in FaceDetectionActivity is shown
 * and the buttons are wired to confirm and retry. confirm encodes capturedFaceBitmap through
 * ConfigState, stores it in ImageStore with the auto-capture flag, and reports it along with the
 * IMAGE_CONFIG_DATA extra. retry restarts the passive or contour capture screen. Every outcome
 * finishes the activity, and back does nothing, so the user leaves only through these paths.
 */
package com.fenmevia.facedetection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.ConfigState;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Ends a face capture. A captured face is shown for the user to confirm or retry (or confirmed at
 * once when SHOW_PREVIEW_SCREEN is false); a confirmed face is kept in ImageStore and reported with
 * its metadata. Any other outcome is reported as it is, with an empty map.
 */
public class FaceImagePreviewActivity extends AppCompatActivity {

    private Bundle faceDetectionBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.face_image_preview);
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");
        ResponseStatusCode status = (ResponseStatusCode) getIntent().getSerializableExtra("Response_Status_Code");
        // A missing status extra is null and also takes this path, before any view is wired.
        if (ResponseStatusCode.SUCCESS != status) {
            report(new HashMap<String, String>(), status);
            return;
        }
        ((ImageView) findViewById(R.id.preview_image)).setImageBitmap(FaceDetectionActivity.previewFaceBitmap);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        // The listeners are set before this check. When SHOW_PREVIEW_SCREEN is false, confirm runs
        // immediately and finishes without waiting for a tap. A missing key defaults to showing
        // the preview.
        if (!faceDetectionBundle.getBoolean("SHOW_PREVIEW_SCREEN", true)) {
            confirm();
        }
    }

    private void confirm() {
        // replaceAll removes runs of CR and LF that the encoded text may contain, so "ab\r\ncd"
        // becomes "abcd" and the stored value is a single line.
        String faceImage = ConfigState.encodeBitmap(FaceDetectionActivity.capturedFaceBitmap).replaceAll("[\r\n]+", "");
        ImageStore.setFaceImage(faceImage);
        ImageStore.setAutoCaptureValue(getIntent().getStringExtra("Is_Auto_Capture"));
        Map<String, String> result = new HashMap<>();
        result.put("FaceImage", faceImage);
        result.put("IMAGE_CONFIG_DATA", getIntent().getStringExtra("IMAGE_CONFIG_DATA"));
        report(result, ResponseStatusCode.SUCCESS);
    }

    /** Starts the face screen again with the same bundle and the retry count. */
    private void retry() {
        Intent intent = faceDetectionBundle.getBoolean("IS_PASSIVE_FACE_DETECTION")
                ? new Intent(this, PassiveFaceDetectionActivity.class).putExtra("APP_MODE", FaceProcessor.ProcessingMode.LivenessPrediction)
                : new Intent(this, FaceContourDetectionActivity.class);
        intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle)
                .putExtra("Retry_Count", getIntent().getIntExtra("Retry_Count", 0));
        startActivity(intent);
        finish();
    }

    private void report(Map<String, String> result, ResponseStatusCode status) {
        ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(result, ResponseStatusCode.getResponse(status));
        // The screen closes right after the SDK callback, so every reported outcome ends the
        // activity.
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
