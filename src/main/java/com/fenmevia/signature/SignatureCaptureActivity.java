/*
 * Collects a signature on a SignCanvasLayout and returns both the image and the recorded touch
 * points to the host. On save it reads the canvas's point list, then has the canvas write an image
 * file named after the current time. It reloads that file onto white, encodes it, strips line
 * breaks and publishes it through CaptureSignatureActivity.signatureImageData. The image and a
 * coordinates JSON go to the SDK listener, and the screen closes. Failure and cancel report
 * through the same listener choice. The system back key does nothing, so cancelling from the
 * screen goes through the back-arrow button.
 */
package com.fenmevia.signature;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenmevia.common.StringUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.SignatureCaptureListener;
import com.fenmevia.common.ConfigState;
import com.fenmevia.common.LocaleSetup;
import com.fenmevia.imageprocessing.R;
import com.dalrano.signcapture.dto.SignDataPointDTO;
import com.dalrano.signcapture.layout.canvas.SignCanvasLayout;
import com.dalrano.signcapture.utils.PermissionCheckerUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignatureCaptureActivity extends AppCompatActivity {
    private Button saveButton;
    private SignCanvasLayout signCanvas;
    private Button clearButton;
    private FrameLayout frameLayout;
    private ImageView backButton;
    /**
     * Only changes the frame behind the canvas in this activity.
     */
    private boolean transparentBackground = false;
    /**
     * Filled from the canvas on each save and cleared once a result has been reported.
     */
    private List<SignDataPointDTO> coordinatesList;
    private String imageKey = "SignatureImage";
    /**
     * Map key for the coordinates JSON text sent alongside the image.
     */
    private String coordinatesKey = "SignatureDataCoordinates";
    /**
     * Last image file written by the canvas; it is read back right after the save.
     */
    private File file;
    private static final String TAG = SignatureCaptureActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleSetup.setLocale(getBaseContext(), ImageProcessingSDK.getLanguage());
        getSupportActionBar().hide();

        setContentView(R.layout.digital_signature_capture_layout);

        // Runs before any save, since the save path relies on saveCanvasImage producing a file
        // that is read back.
        PermissionCheckerUtil.checkPermissionAndDirectory(this, this);
        // The launching intent is expected to carry this bundle; an absent key leaves the flag
        // false.
        Bundle bundle = getIntent().getBundleExtra("SIGNATURE_CAPTURE_BUNDLE");
        transparentBackground = bundle.getBoolean("isTransparentBackground", transparentBackground);
        initViews();
        setupListeners();
    }

    private void initViews() {
        signCanvas = findViewById(R.id.signature_canvas);
        clearButton = findViewById(R.id.clear_pad);
        saveButton = findViewById(R.id.save_sign);
        backButton = findViewById(R.id.back_img_button);
        frameLayout = findViewById(R.id.frame_layout);

        // The canvas view itself is not recoloured here, only its container.
        if (transparentBackground) {
            frameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        } else {
            frameLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }

        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back_cancel_arrow));
        backButton.setColorFilter(Color.parseColor("#000000"));
    }

    private void setupListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signCanvas.clearCanvas();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> signResponseMap = new HashMap<>();

                // Pattern without an explicit locale uses the device default. Names have 14 digits
                // from year to second, so two saves within the same second get the same name.
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                coordinatesList = signCanvas.getRecollectedData();
                // A null or empty point list means nothing was drawn: a toast is shown and the
                // screen stays open.
                if (null != coordinatesList && !coordinatesList.isEmpty()) {
                    boolean reported = false;
                    try {
                        String fileName = df.format(new Date());
                        file = signCanvas.saveCanvasImage(fileName);
                        // Null when the file is missing or cannot be decoded; see
                        // loadSignatureBitmap.
                        Bitmap bitmapResult = loadSignatureBitmap(file);
                        // Line breaks are stripped so the image travels as one line, through the
                        // other activity's static field as well as the map.
                        CaptureSignatureActivity.signatureImageData = ConfigState.encodeBitmap(bitmapResult).replaceAll("[\r\n]+", "");

                        // An empty encoding shows an error toast. The screen stays open and the
                        // point list is kept, so the user can retry.
                        if (!StringUtils.isNullOrEmpty(CaptureSignatureActivity.signatureImageData)){
                            signResponseMap.put(imageKey, CaptureSignatureActivity.signatureImageData);
                            // Coordinates are sent as JSON text built from the same list that
                            // passed the emptiness check.
                            signResponseMap.put(coordinatesKey, buildCoordinatesJson(coordinatesList).toString());

                            // Set before the callback, so an exception thrown by the host's
                            // listener does not cause a second, failed report from the catch.
                            reported = true;
                            // The image-processing listener is preferred; otherwise the general
                            // SDK listener must implement SignatureCaptureListener or the cast
                            // throws.
                            if (null != ImageProcessingSDK.getInstance()
                                    && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(signResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                            } else {
                                ((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureSignatureFinished(signResponseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));

                            }

                            finish();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            // Cleared after finish, so the list held in this field is empty if the
                            // activity is touched again before it is destroyed.
                            coordinatesList.clear();

                        } else{
                            Toast.makeText(getApplicationContext(), getString(R.string.signature_error_msg), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // A result the host already got, whose own callback threw, is not followed
                        // by a second one.
                        if (!reported) {
                            // Failure reports a null map, not an empty one, with EMPTY_RESPONSE,
                            // and the screen still closes.
                            if (null != ImageProcessingSDK.getInstance()
                                    && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                                ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));
                            } else {
                                ((SignatureCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCaptureSignatureFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.EMPTY_RESPONSE));

                            }
                        }
                        finish();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // Safe to call here because entering the try required a non-null list.
                        coordinatesList.clear();

                    }
                } else {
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
        // A cancel reports an empty map; the click is already on the UI thread, so the report runs
        // before finish.
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Only OPERATION_CANCEL produces a callback; any other status is ignored.
     */
    public void sendResponse(final ResponseStatusCode status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (ResponseStatusCode.OPERATION_CANCEL == status) {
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
     * Swallowed without calling super, so the system back key neither closes nor reports.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Same-size copy painted white first, so transparent canvas pixels become white behind the
     * strokes.
     */
    private Bitmap withWhiteBackground(Bitmap originalBitmap) {
        Bitmap copyBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(copyBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(originalBitmap, 0, 0, null);
        return copyBitmap;
    }

    /**
     * Returns null for a null or missing file. If decoding fails, decodeFile returns null and
     * withWhiteBackground throws; the catch turns that into null as well.
     */
    private Bitmap loadSignatureBitmap(File file) {
        try {
            if(null != file && file.exists()) {
                Bitmap bitmap = withWhiteBackground(BitmapFactory.decodeFile(String.valueOf(file)));
                return bitmap;
            }

        } catch (Exception e){
        }

        return null;
    }
    /**
     * Builds one object whose three arrays each hold a single inner array, with pressure fixed at
     * 0. For example, points (1,2,t1) and (3,4,t2) give
     * {"clickX_simple":[[1.0,3.0]],"clickY_simple":[[2.0,4.0]],"time_simple":[[t1,t2]],"pressure":0}.
     * Returns null for an empty list or any JSON error.
     */
    private JSONObject buildCoordinatesJson(List<SignDataPointDTO> coordinatesList) {
        try {
            JSONObject obj= new JSONObject();
            LinkedList<Float> xCoords = new LinkedList<Float>();
            LinkedList<Float> yCoords = new LinkedList<Float>();
            // Holds whatever getSignTime returns, unconverted, so the JSON type of each time
            // follows that value.
            LinkedList<Object> timeStamp = new LinkedList<Object>();
            JSONArray xCoordsArray = new JSONArray();
            JSONArray yCoordsArray = new JSONArray();
            JSONArray tArray = new JSONArray();

            if (null != coordinatesList && coordinatesList.size() > 0){
                for (SignDataPointDTO signPoints : coordinatesList) {
                    xCoords.add(Float.valueOf(signPoints.getxCoordinate()));
                    yCoords.add(Float.valueOf(signPoints.getyCoordinate()));
                    timeStamp.add(signPoints.getSignTime());
                }
            } else {
                return null;
            }

            // Each outer array gets one element, the whole inner array, which gives the nesting
            // shown above.
            xCoordsArray.put(new JSONArray(xCoords.toArray()));
            yCoordsArray.put(new JSONArray(yCoords.toArray()));
            tArray.put(new JSONArray(timeStamp.toArray()));

            obj.put("clickX_simple", xCoordsArray);
            obj.put("clickY_simple", yCoordsArray);
            obj.put("time_simple", tArray);
            obj.put("pressure", 0);

            return obj;
        }catch (Exception ex) {
            return null;
        }
    }
}
