/*
 * Shows a drawing pad where the user signs, and on save hands the result to the host through the
 * SDK listener. The save path flattens the pad's bitmap onto white, encodes it with
 * ConfigState.encodeBitmap and strips line breaks. It stores the string in ImageStore and reports
 * it, then closes the screen. onCreate must read the background flag from the launch bundle before
 * initViews, which uses it to pick colours. Save, failure and cancel each report to the listener
 * at most once before finishing. The system back key is swallowed, so leaving normally goes
 * through the back-arrow button. getSignatureXml is static and reads ImageStore, so it works after
 * this activity is gone.
 */
package com.fenmevia.signature;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.common.StringUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SignatureCaptureListener;
import com.fenmevia.common.ConfigState;
import com.fenmevia.common.LocaleSetup;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class CaptureSignatureActivity extends AppCompatActivity{
    private Button saveButton;
    private Button clearButton;
    private ImageButton backButton;
    /**
     * Map key under which the encoded image reaches the host.
     */
    private String imageKey = "SignatureImage";
    private SignatureView signatureView;
    private LinearLayout buttonLayout;
    private boolean transparentBackground = false;
    /**
     * Shared slot that SignatureCaptureActivity writes its encoded image into; code in this class
     * reads and writes ImageStore instead.
     */
    public static String signatureImageData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any locale it applies is already in place when the layout
        // is inflated.
        LocaleSetup.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());      
        getSupportActionBar().hide();
        setContentView(R.layout.capture_signature);

        // The launching intent is expected to carry this bundle; when the key is missing the flag
        // stays false.
        Bundle bundle = getIntent().getBundleExtra("SIGNATURE_CAPTURE_BUNDLE");
        transparentBackground = bundle.getBoolean("isTransparentBackground", transparentBackground);

        initViews();
        setupListeners();
    }

    private void initViews(){
        signatureView = findViewById(R.id.signature_view);
        clearButton = findViewById(R.id.clear_pad);
        saveButton = findViewById(R.id.save_sign);
        backButton = findViewById(R.id.back_img_button);
        buttonLayout = findViewById(R.id.linear_layout_view);
        // SignatureView.setBackgroundColor only records the colour. resetCanvas uses it when the
        // pad's bitmap is built on layout, and isBlank compares against it; it does not repaint
        // the view by itself.
        if(transparentBackground) {
            buttonLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
            signatureView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        }else{
            buttonLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            signatureView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
        signatureView.setPenColor(ContextCompat.getColor(this, R.color.signature_pen_color));
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#000000"));
    }
    private void setupListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signatureView.clearSignature();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> signResponseMap = new HashMap<>();
                Bitmap signatureBitmap = signatureView.getSignatureBitmap();
                // Flattened onto white so a transparent pad still yields an opaque image. The
                // blank check below tests the pad's own bitmap, not this copy.
                Bitmap copyBitmap = withWhiteBackground(signatureBitmap);
                // isBlank is true only when the pad's bitmap equals a fresh bitmap filled with the
                // background colour; with no bitmap it reports not blank.
                if (!signatureView.isBlank()) {
                    boolean reported = false;
                    try {
                        // Sends a missing copy down the catch path, which reports EMPTY_RESPONSE.
                        if (copyBitmap == null) {
                            throw new FileNotFoundException();
                        }
                        String imageStr = ConfigState.encodeBitmap(copyBitmap);

                        // Removes any line breaks the encoder inserts, so the value is one line;
                        // for example "AB\r\nCD" becomes "ABCD".
                        imageStr = imageStr.replaceAll("[\r\n]+", "");

                        // Kept in ImageStore so getSignatureXml can rebuild XML later; the map
                        // entry is read back from the same store.
                        ImageStore.setSignatureImage(imageStr);
                        
                        signResponseMap.put(imageKey, ImageStore.getSignatureImage());


                        // Set before the callback, so an exception thrown inside the host's
                        // listener does not lead to a second, failed result.
                        reported = true;
                        // The image-processing listener wins when present; otherwise the general
                        // SDK listener is used and must implement SignatureCaptureListener or the
                        // cast throws.
                        if (null != ImageProcessingSDK.getInstance()
                                && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(signResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                        } else {
                            ((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureSignatureFinished(signResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                        }

                        finish();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    } catch (Exception e ) {
                        // On failure the map is null, not empty, and the screen still closes. A
                        // result the host already got, whose own callback threw, is not followed
                        // by a second one.
                        e.printStackTrace();
                        if (!reported) {
                            if (null != ImageProcessingSDK.getInstance()
                                    && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
                            } else {
                                ((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));

                            }
                        }
                        finish();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    // Blank pad: only a toast, the screen stays open and nothing is reported.
                    Toast.makeText(getApplicationContext(), getString(R.string.signature_msg), Toast.LENGTH_LONG).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSignature();
            }
        });

    }
    private void cancelSignature() {
        // A cancel reports an empty map rather than null, unlike the failure path. The click
        // already runs on the UI thread, so the report happens before finish.
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Returns an empty string when nothing is stored. Otherwise it wraps the stored value; for
     * example "ABC" gives
     * "<Signature_Data><Signature_Image>ABC</Signature_Image></Signature_Data>".
     */
    public static String getSignatureXml() {
        StringBuilder stringBuilder = new StringBuilder();
        if(!StringUtils.isNullOrEmpty(ImageStore.getSignatureImage())){
            stringBuilder.append("<Signature_Data>")
                    .append("<Signature_Image>" + ImageStore.getSignatureImage() + "</Signature_Image>")
                    .append("</Signature_Data>");
        } else {
            stringBuilder.append("");
        }
        return stringBuilder.toString();
    }
    /**
     * Only OPERATION_CANCEL produces a callback; any other status is posted and then ignored.
     */
    public void sendResponse(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(ResponseStatusCode.OPERATION_CANCEL == status) {
                    if (null != ImageProcessingSDK.getInstance()
                            && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureSignatureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));

                    }
                }
            }
        });
    }
    /**
     * No super call, so the system back key neither closes the screen nor reports a result.
     */
    @Override
    public void onBackPressed() {    }
    
    /**
     * Same-size ARGB copy painted white first, so transparent pixels of the original come out
     * white and drawn strokes stay on top.
     */
    private Bitmap withWhiteBackground(Bitmap originalBitmap) {
        Bitmap copyBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copyBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        return copyBitmap;
    }
}
