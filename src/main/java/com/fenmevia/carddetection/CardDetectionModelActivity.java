/*
 * Runs a camera screen that watches preview frames for a payment card, reads its number, expiry
 * date and holder name with on-device text recognition, and hands the fields plus a saved card
 * image to an SDK listener. Each preview frame goes through FrameAnalyzer, which converts it from
 * NV21 to RGBA, crops it to the visible preview, scores light, focus and glare, and queues frames
 * that pass all three on a FrameQueue for a DetectionThread. That thread reports back through the
 * DetectionListener callbacks. onDetectionSuccess cuts the card into three strips and sends each
 * to recognizeText, with one in-flight flag per field so each field has at most one pending
 * recognition. Accepted values collect in detectedFields, which finishWithStatus delivers before
 * closing the screen.
 */
package com.fenmevia.carddetection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.fenmevia.acquisitionapp.common.ImageFileStore;
import com.fenmevia.acquisitionapp.common.format.CardNumberFormatter;
import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.AppLog;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.common.FileUtils;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.common.CameraUtils;
import com.fenmevia.common.LocaleSetup;
import com.fenmevia.imageprocessing.DetectionFrame;
import com.fenmevia.imageprocessing.DetectionThread;
import com.fenmevia.imageprocessing.FrameQueue;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.fastfillfeature.FastFillView;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.math.NumberUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The overlay view calls back with its canvas size, and the detection thread calls back with card
 * bounds, search state and successful detections; both kinds of callback update the overlay or
 * drive text recognition.
 */
public class CardDetectionModelActivity extends AppCompatActivity implements FastFillView.CanvasSizeListener, DetectionThread.DetectionListener {

    /**
     * Shared by two threads: FrameAnalyzer adds frames on the camera thread and the
     * DetectionThread consumes them. onPause stops it.
     */
    private FrameQueue imageQueue = new FrameQueue();
    // DETECTION THREAD
    private DetectionThread processingThread = null;
    /**
     * A frame is queued only if its light score is above 70, its focus score is above 12 and its
     * glare is at most 25 percent; detectionStep is passed to the thread unchanged.
     */
    private int minLightScore = 70;
    private int minFocusScore = 12;
    private int detectionStep = 35;
    private int maxGlarePercent = 25;
    private CameraView cameraView;

    /**
     * Reused for every frame: it is released before each NV21 conversion writes into it, and again
     * in onPause.
     */
    private Mat colorFrame;
    /**
     * Holds an independent clone of the cropped region of the latest frame, so it stays valid
     * after colorFrame is overwritten.
     */
    private Mat cropFrame;
    private Vector<Mat> frameMats = new Vector<>();
    /**
     * Volatile because finishWithStatus sets it while the camera thread and detection callbacks
     * read it. Once true, frames and detections are ignored.
     */
    private volatile boolean processingPaused = false;
    /**
     * Computed once from the first non-empty frame and then reused, so the frame size is assumed
     * not to change. It depends on the canvas size from onCanvasSizeFound; with a zero canvas the
     * percentage division in computeCropRect throws, the exception is caught in process, and the
     * crop is tried again on the next frame.
     */
    private Rect cropRegion;

    private String readyMessage;
    private String lightMessage;
    private String focusMessage;
    private String glareMessage;

    /**
     * Synchronized because recognition callbacks write to it while finishWithStatus hands it to
     * the listener. It keeps insertion order and, on success, also holds the card image under the
     * CardImageType.CARD key.
     */
    private Map<String, String> detectedFields = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Raw recognized text for each component, stored even when empty. onDetectionSuccess shows it
     * in the footer.
     */
    private Map<String, String> componentTexts = new LinkedHashMap<>();
    /**
     * The best cleaned value seen so far for each component, kept even when it fails validation.
     * It is copied into detectedFields when the card number is never accepted.
     */
    private Map<String, String> fallbackFields = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Set before a recognition request is sent and cleared by every success or failure path for
     * that component, so each field has at most one request pending.
     */
    private volatile boolean cardNumberInFlight = false;
    private volatile boolean expiryInFlight = false;
    private volatile boolean nameInFlight = false;
    /**
     * Counts only card number reads that returned some text; empty or failed reads do not count.
     * Once it passes 7, onDetectionSuccess stops reading and finishes.
     */
    private volatile int cardNumberAttempts = 0;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";

    private String productId = "";
    private String productName = "";
    private String additionalDataJson = "";
    /**
     * Default card size in template units; the intent can override it, and cardTemplate uses it to
     * set the aspect of the overlay rectangle.
     */
    private int targetWidth = 1170;
    private int targetHeight = 800;
    /**
     * Used only to pick a smaller card rectangle on large screens.
     */
    private double screenSizeInches;
    private FastFillView overlayView;
    private AcquisitionState cardTemplate;

    private Bundle detectionBundle;
    /**
     * Hex colors are stored without a leading '#', because parseColor adds one. Alphas run from 0
     * to 1 and are scaled to 0–255 when applied.
     */
    private String idOutlineColor = "FFFFFF";
    private String detectedIdOutlineColor = "6EB24C";
    private String idOutsideOutlineColor = "487D95";
    private String detectedIdOutsideOutlineColor = "487D95";
    private String backButtonColor = "FFFFFF";
    private String captureButtonColor = "";
    private float idOutlineAlpha = 1;
    private float detectedIdOutlineAlpha = 1;
    private float idOutsideOutlineAlpha = 1;
    private float detectedIdOutsideOutlineAlpha = 1;
    private float backButtonAlpha = 1;
    private float captureButtonAlpha = 1;
    private String idCaptureBorder = "";
    /**
     * Set in readIntentExtras to 20 for a "Thick" border and 10 for any other value.
     */
    private float borderThickness ;

    /**
     * Canvas size in pixels, as reported by the overlay view; zero until the first report arrives.
     */
    private int canvasWidth;

    private int canvasHeight;

    private TextView headerLabel;

    private TextView centerLabel;

    private TextView footerLabel;
    /**
     * The card outline in canvas pixels, recomputed whenever the canvas size changes.
     */
    private Rect cardRect;
    private ImageButton exitButton;
    private Fotoapparat camera;
    /**
     * Inner region of the cropped frame used for focus and glare. It is still null when the first
     * DetectionThread is created, and each processed frame replaces it and passes it to the
     * thread.
     */
    private Rect analysisRect;


    /**
     * Steps run in order. The locale is set before the layout is inflated so strings resolve in
     * the SDK language, and the extras are read before setupViews applies their colors. The
     * launching intent must carry a "CARD_DETECTION_BUNDLE" extra, because readIntentExtras reads
     * from it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleSetup.setLocale(getBaseContext(),ImageProcessingSDK.getLanguage());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.card_detection_model_layout);
        getSupportActionBar().hide();
        readIntentExtras();

        screenSizeInches = AdditionalDataBuilder.getScreenSizeInches(this);
        // The template only gets its width and height here; the overlay and glare cropping use its
        // aspect ratio.
        cardTemplate=new AcquisitionState();
        cardTemplate.height=targetHeight;
        cardTemplate.width=targetWidth;

        setupViews();

    }



    /**
     * onPause stops the camera and the thread, so detection starts again on every resume. Request
     * code 0 is the one onRequestPermissionsResult handles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    0);
        }else{
            startDetection();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 is handled. An empty result array, as when the request is
        // interrupted, neither starts detection nor closes the screen.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startDetection();
                    } else {

                        // A denied camera permission ends the screen and reports
                        // PERMISSION_NOT_GRANTED with whatever detectedFields holds.
                        finishWithStatus(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown order matters: the camera stops first so no new frame touches the Mats being
        // released, and the queue stops before the thread is told to end and is joined. Any
        // throwable is only logged, and the remaining steps after it are skipped.
        try {
            // stop camera
            if (null != camera) {
                camera.stop();
            }


            // release color frame
            ImageFileStore.releaseMat(colorFrame);

            // release saved frames
            ImageFileStore.releaseMats(frameMats);

            ImageFileStore.releaseMat(cropFrame);


            // stop frame queue
            imageQueue.stop();

            // stop processing thread
            processingThread.running.set(false);
            // Blocks the UI thread until the detection thread's run loop sees running set to
            // false.
            processingThread.join();

            AdditionalDataBuilder.releaseMemory();
        } catch (Throwable exc) {
            AppLog.error("CardDetectionActivity", "SkipImageProcessingFotoapparat.onPause exc : " + exc);
        }
    }

    /**
     * Binds the views, registers for the canvas size, checks for a back camera and loads OpenCV,
     * then applies the configured colors to the overlay and back button.
     */
    private void setupViews() {
        cameraView = findViewById(R.id.camera_view);
        overlayView = findViewById(R.id.overlay_view);
        overlayView.setOnCanvasSizeFound(CardDetectionModelActivity.this);
        headerLabel = findViewById(R.id.header_textview_label);
        centerLabel = findViewById(R.id.center_textview_label);
        footerLabel = findViewById(R.id.footer_textview_label);
        exitButton = findViewById(R.id.exit_img_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithStatus(ResponseStatusCode.OPERATION_CANCEL);
            }
        });
        if (CameraUtils.getBackCameraId() > -1) {
            Log.d("CardDetectionActivity", "Back camera available");
            if (OpenCVLoader.initDebug()) {
                Log.d("CardDetectionActivity", "OpenCV initialized");
            }
        } else {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }


        // parseColor returns 0 for an empty or invalid value, and setAlpha then replaces only the
        // alpha. For example, "FFFFFF" with alpha 1 becomes opaque white (alpha 255), and alpha
        // 0.5 becomes 127.
        overlayView.outlinePaint.setColor(parseColor(idOutlineColor));
        overlayView.outlinePaint.setAlpha((int) (idOutlineAlpha * 255));
        overlayView.detectedOutlinePaint.setColor(parseColor(detectedIdOutlineColor));
        overlayView.detectedOutlinePaint.setAlpha((int) (detectedIdOutlineAlpha * 255));
        overlayView.outsideOutlinePaint.setColor(parseColor(idOutsideOutlineColor));
        overlayView.outsideOutlinePaint.setAlpha((int) (idOutsideOutlineAlpha * 255));
        // Only the outline is drawn: corner marks and labels are off, and the header label is
        // hidden below.
        overlayView.cornersEnabled = false;
        overlayView.labelsEnabled=false;
        overlayView.borderWidth = borderThickness;

        exitButton.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.back_cancel_arrow));
        exitButton.setColorFilter(parseColor(backButtonColor));
        exitButton.setAlpha(backButtonAlpha);
        headerLabel.setVisibility(View.GONE);

    }

    /**
     * Reads the bundle's credentials, card size and styling. Each getter falls back to the field's
     * current value or to an empty string, so missing keys keep the defaults.
     */
    private void readIntentExtras() {
        detectionBundle = getIntent().getBundleExtra("CARD_DETECTION_BUNDLE");
        loginId = detectionBundle.getString("loginId", "");
        password = detectionBundle.getString("password", "");
        applicationCode = detectionBundle.getString("applicationCode", "");
        merchantId = detectionBundle.getString("merchantId", "");
        productId = detectionBundle.getString("productId", "");
        productName = detectionBundle.getString("productName", "");
        serverUrl = detectionBundle.getString("IDServerUrl", "");
        additionalDataJson = detectionBundle.getString("additionalDataJSON", "");
        targetWidth = detectionBundle.getInt(ExtraKeys.CARD_WIDTH, targetWidth);
        targetHeight = detectionBundle.getInt(ExtraKeys.CARD_HEIGHT, targetHeight);
        idOutlineColor = detectionBundle.getString("ID_OUTLINE_COLOR", idOutlineColor);
        idOutlineAlpha = detectionBundle.getFloat("ID_OUTLINE_ALPHA", idOutlineAlpha);
        detectedIdOutlineColor = detectionBundle.getString("DETECTED_ID_OUTLINE_COLOR", detectedIdOutlineColor);
        detectedIdOutlineAlpha = detectionBundle.getFloat("DETECTED_ID_OUTLINE_ALPHA", detectedIdOutlineAlpha);
        idOutsideOutlineColor = detectionBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", idOutsideOutlineColor);
        idOutsideOutlineAlpha = detectionBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", idOutsideOutlineAlpha);
        detectedIdOutsideOutlineColor = detectionBundle.getString("DETECTED_ID_OUTSIDE_OUTLINE_COLOR", detectedIdOutsideOutlineColor);
        detectedIdOutsideOutlineAlpha = detectionBundle.getFloat("DETECTED_ID_OUTSIDE_OUTLINE_ALPHA", detectedIdOutsideOutlineAlpha);
        backButtonColor = detectionBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = detectionBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        captureButtonColor = detectionBundle.getString("idCaptureButtonColor", captureButtonColor);
        captureButtonAlpha = detectionBundle.getFloat("idCaptureButtonAlpha", captureButtonAlpha);
        idCaptureBorder = detectionBundle.getString("ID_CAPTURE_BORDER", idCaptureBorder);
        // Compared ignoring case, so "thick" also gives 20; empty or any other value gives 10.
        borderThickness = idCaptureBorder.equalsIgnoreCase("Thick") ? 20 : 10;

    }

    /**
     * Runs on the UI thread because it changes the overlay and invalidates it. The card bounds
     * start at 0,0 and carry only the card's size, while canvasBounds covers the whole canvas.
     */
    private void updateOverlayRect(final int width, final int height, final AcquisitionState template) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compute the card rect inside the canvas dimensions
                cardRect = computeCardRect(width, height, template);
                overlayView.cardBounds = new RectF(0, 0, cardRect.width, cardRect.height);
                overlayView.setTemplate(template);
                overlayView.templateVisible = true;
                overlayView.outlineVisible = true;
                overlayView.canvasBounds = new RectF(0, 0, width, height);
                overlayView.invalidate();
            }
        });
    }

    private Rect computeCardRect(int width, int height, AcquisitionState template) {
        return computeTemplateRect(width, height, template, true);
    }

    /**
     * Fits the template inside the canvas at 93 percent of the canvas width, keeping the
     * template's aspect ratio A, and centers it. For example, a width of 1000 gives cardWidth 930;
     * with A equal to 1.5, cardHeight is 620, and a height of 800 gives start 35,90. If the card
     * is taller than the canvas, start.y goes negative and the rect is recomputed from the height
     * instead. That second pass fits 93 percent of the height, so its start.y is positive and it
     * does not recurse again.
     */
    private Rect computeTemplateRect(int width, int height, AcquisitionState template, boolean widthFirst) {
        double aspectRatio = template.getAspectRatio();
        double ratio = 0.93; // 93% of rect
        // Large screens (over 6 inches) with a portrait target, where targetHeight is greater than
        // targetWidth, use 85 percent instead.
        if (screenSizeInches > 6 && targetHeight > targetWidth) {
            ratio = 0.85; // 85% of rect
        }
        double cardWidth;
        double cardHeight;
        if (widthFirst) {
            cardWidth = width * ratio;
            cardHeight = cardWidth / aspectRatio;
        } else {
            cardHeight = height * ratio;
            cardWidth = cardHeight * aspectRatio;
        }
        Point start = new Point((width - cardWidth) / 2, (height - cardHeight) / 2);
        Point end = new Point(start.x + cardWidth, start.y + cardHeight);
        if (start.y < 0) {
            return computeTemplateRect(width, height, template, false);
        }
        return new Rect(start, end);
    }

    /**
     * Sets processingPaused first so that queued frames and late detections are ignored. It then
     * reports on the UI thread and finishes. It uses the dedicated image-processing listener when
     * one exists and otherwise casts the general SDK listener to CardCaptureListener. SUCCESS and
     * PERMISSION_NOT_GRANTED pass detectedFields; every other status passes an empty map.
     */
    public void finishWithStatus(final ResponseStatusCode status) {
        processingPaused = true;

        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == status) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(detectedFields, ResponseStatusCode.getResponse(status));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == status) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(detectedFields, ResponseStatusCode.getResponse(status));
                    } else {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == status) {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(detectedFields, ResponseStatusCode.getResponse(status));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == status) {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(detectedFields, ResponseStatusCode.getResponse(status));
                    } else {
                        ((CardCaptureListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            });
        }

        finish();
    }

    /**
     * The thread is created before the camera, so FrameAnalyzer can always reach processingThread.
     * The canvas size is copied after start() and copied again by onCanvasSizeFound if it arrives
     * later.
     */
    private void startDetection() {
        processingThread = new DetectionThread(imageQueue, this, analysisRect, minFocusScore, detectionStep, maxGlarePercent, false,
                null, 0, false, true, 0, false, false);
        processingThread.setPriority(Thread.MAX_PRIORITY);
        processingThread.start();
        processingThread.canvasHeight = canvasHeight;
        processingThread.canvasWidth = canvasWidth;
        processingThread.detectionEnabled = true;

        // The camera and the two Mats are created only when a back camera exists and OpenCV loads.
        // camera.start() runs only if a camera was built, now or on an earlier resume.
        try {
            if (CameraUtils.getBackCameraId() > -1) {
                if (OpenCVLoader.initDebug()) {
                    colorFrame = new Mat();
                    cropFrame = new Mat();
                    startCamera();
                }
            } else {
                Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
            }
            if (null != camera) {
                camera.start();
            }
        } catch (Throwable t) {
            Toast.makeText(this, getString(R.string.back_camera_not_found), Toast.LENGTH_LONG).show();
        }


    }


    private void startCamera() {


        camera = buildCamera();
    }


    /**
     * Called by the overlay view once its size is known. The size drives both the overlay card
     * rectangle and, later, the frame crop in computeCropRect.
     */
    @Override
    public void onCanvasSizeFound(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        updateOverlayRect(canvasWidth, canvasHeight, cardTemplate);
        // Without camera permission no thread runs yet; startDetection passes the size on later.
        if (processingThread != null) {
            processingThread.canvasHeight = canvasHeight;
            processingThread.canvasWidth = canvasWidth;
        }
    }


    /**
     * Runs on the camera's frame-processing thread for every preview frame. It prepares a cropped
     * RGBA image, measures it and feeds the detection queue, then pushes the thread's detected
     * rectangles to the overlay.
     */
    private class FrameAnalyzer implements FrameProcessor {

        @Override
        public void process(@NonNull Frame frame) {
            
            if (processingPaused) {
                return;
            }

            try {
                ImageFileStore.releaseMat(colorFrame);
                AdditionalDataBuilder.releaseMemory();
                // An NV21 buffer holds the full-size Y plane plus interleaved VU at half height,
                // so a 1280x720 frame fills a single-channel Mat of 1080 rows by 1280 columns.
                Mat intermed = new Mat(frame.getSize().height + ((frame.getSize().height) / 2), frame.getSize().width, CvType.CV_8UC1);
                intermed.put(0, 0, frame.getImage());
                Imgproc.cvtColor(intermed, colorFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                ImageFileStore.releaseMat(intermed);
                // An empty conversion clears the overlay's rectangles and skips the frame.
                if (colorFrame.empty()) {
                    drawDetectedRects(new Vector<Rect>(), colorFrame);
                    return;
                } else {
                    if (cropRegion == null) {
                        cropRegion = computeCropRect(colorFrame.width(), colorFrame.height());
                    }


                }


                // The submat shares pixels with colorFrame; cropFrame gets a deep clone so it
                // survives the next frame's conversion.
                Mat croppedRef = colorFrame.submat(cropRegion);

                ImageFileStore.releaseMat(cropFrame);
                cropFrame = croppedRef.clone();
                // Insets the analysis rect by the overlay's percentages on each side. For example,
                // a crop 1000 pixels wide with 5 percent gives w of 50, so the rect spans x 50 to
                // 950.
                int w = (int) (croppedRef.width() * overlayView.getTopPercentage() / 100);
                int h = (int) (croppedRef.height() * overlayView.getLeftPercentage() / 100);

                Point start = new Point(w, h);
                Point end = new Point(croppedRef.width() - w, croppedRef.height() - h);
                analysisRect = new Rect(start, end);

                processingThread.setAnalysisRect(analysisRect);

                Mat light = new Mat();
                Vector<Mat> lightChannels = new Vector<>();

                // Downscales to a quarter size and converts through BGR to full-range HSV, so
                // channel 2 of the split is the value (brightness) plane used for scoring.
                Imgproc.resize(croppedRef, light, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(light, light, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(light, light, Imgproc.COLOR_BGR2HSV_FULL);


                Core.split(light, lightChannels);

                Mat focus = croppedRef.submat(analysisRect);


                Mat tmpMatFocus = new Mat();
                Vector<Mat> focusChannels = new Vector<>();

                Imgproc.resize(focus, tmpMatFocus, new Size(), 0.25, 0.25, Imgproc.INTER_LINEAR);
                Imgproc.cvtColor(tmpMatFocus, tmpMatFocus, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(tmpMatFocus, tmpMatFocus, Imgproc.COLOR_BGR2HSV_FULL);

                Core.split(tmpMatFocus, focusChannels);


                // check light, focus and glare
                int lightScore = ImageFileStore.computeLightScore(lightChannels.get(2));
                // Light is scored over the whole crop and focus only over the analysis rect. Glare
                // also uses that rect's brightness plane, with normal set to true so no template
                // crop is applied.
                int focusScore = ImageFileStore.computeFocusScore(focusChannels.get(2));

                double glarePercent = computeGlarePercent(focusChannels.get(2), true, lightScore, focusScore);


                AppLog.debug("CardDetectionActivity", "Threshold Light Score: " + lightScore);
                AppLog.debug("CardDetectionActivity", "Threshold Focus Score: " + focusScore);
                AppLog.debug("CardDetectionActivity", "Threshold Glare% Score: " + glarePercent);

                Log.d("SKIP_FOTO", "QUAD :::  Focus Score: " + focusScore);

                reportScores(lightScore, focusScore, glarePercent);

                // Checks run in priority order: light, then focus, then glare. Only a frame that
                // passes all three is queued, and it is queued with clones because croppedRef and
                // light are released just below.
                if (lightScore <= minLightScore) {
                    showAlignHint(lightMessage);
                } else if (focusScore <= minFocusScore) {
                    showAlignHint(focusMessage);
                } else if (glarePercent > maxGlarePercent) {
                    showAlignHint(glareMessage);
                } else {
                    showAlignHint(readyMessage);

                    imageQueue.add(new DetectionFrame(croppedRef.clone(), light.clone(), focusScore, lightScore, glarePercent));
                }


                // Native Mats are not freed by the garbage collector, so every temporary from this
                // frame is released here, including the submat headers.
                ImageFileStore.releaseMat(light);
                ImageFileStore.releaseMats(lightChannels);

                ImageFileStore.releaseMat(croppedRef);
                ImageFileStore.releaseMat(tmpMatFocus);
                ImageFileStore.releaseMats(focusChannels);
                ImageFileStore.releaseMat(focus);
                // Reads the thread's latest detected rectangles and redraws them, whether or not
                // this frame was queued.
                Vector<Rect> detectedRects = processingThread.getDetectedRects();
                drawDetectedRects(detectedRects, null);

            } catch (CvException exc) {
                // Frames arrive on the camera's thread; toasts are shown on the UI thread.
                showToast("SkipImageProcessingFotoapparat.processFrame exc : CvException" + exc.getMessage());
                // Any failure drops only the current frame; the camera keeps delivering frames.
                AppLog.error("CardDetectionActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            } catch (Exception exc) {
                showToast("SkipImageProcessingFotoapparat.processFrame exc : Exception" + exc.getMessage());
                AppLog.error("CardDetectionActivity", "SkipImageProcessingFotoapparat.processFrame exc : " + exc);
            }
        }

        private void showToast(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CardDetectionModelActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Builds the back-camera pipeline that feeds FrameAnalyzer. Photo resolution is the highest
     * standard-ratio size when AdditionalDataBuilder reports more than 1024 of memory and the
     * lowest otherwise. Focus uses the first mode the device supports, in the order listed, and
     * the CameraUtils flag chooses between the highest and lowest sensor sensitivity. Camera
     * errors are shown as a toast.
     */
    private Fotoapparat buildCamera() {
        return Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .photoResolution(AspectRatioSelectorsKt.standardRatio(AdditionalDataBuilder.getMemorySize() > 1024
                        ? ResolutionSelectorsKt.highestResolution() : ResolutionSelectorsKt.lowestResolution()))
                .lensPosition(LensPositionSelectorsKt.back())
                .focusMode(SelectorsKt.firstAvailable(
                        FocusModeSelectorsKt.continuousFocusVideo(),
                        FocusModeSelectorsKt.autoFocus(),
                        FocusModeSelectorsKt.fixed()
                ))
                .sensorSensitivity(CameraUtils.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity()
                        : SensorSensitivitySelectorsKt.lowestSensorSensitivity())
                .frameProcessor(new FrameAnalyzer())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override
                    public void onError(@NonNull CameraException e) {
                        Toast.makeText(CardDetectionModelActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    // Region of the camera frame that matches the visible, center-cropped preview
    private Rect computeCropRect(int pixelWidth, final int pixelHeight) {
        // Canvas height is passed as the width because the landscape sensor frame is matched
        // against the portrait canvas. For example, a 1920x1080 frame on a 1080x2000 canvas scales
        // by 2000/1920 to a 2000x1125 preview, so left is (1125-1080)/2 = 22.
        Size previewSize = computeScaledSize(canvasHeight, canvasWidth, pixelWidth, pixelHeight);

        int left = (int) ((previewSize.height - canvasWidth) / 2);

        android.graphics.Rect originalBounds = new android.graphics.Rect(0, 0, pixelWidth, pixelHeight);
        android.graphics.Rect previewBounds = new android.graphics.Rect(-left, 0, (int) (previewSize.width - left), (int) previewSize.height);
        int adjustedTop = previewBounds.top;
        int adjustedLeft = previewBounds.left;
        android.graphics.Rect scaledBounds = new android.graphics.Rect(0, 0, (int) previewSize.width, (int) previewSize.height);
        int scaledBottom = scaledBounds.bottom;
        int scaledRight = scaledBounds.right;

        // Integer division truncates the percentages. Continuing the example, the top crop is
        // 0*100/1125 = 0 and the left crop is 22*100/2000 = 1 percent.
        int percentTopCrop = ((Math.abs(adjustedTop) * 100 / scaledBottom));
        int percentLeftCrop = ((Math.abs(adjustedLeft) * 100 / scaledRight));


        // The axes are swapped back to the frame's orientation, so the preview's horizontal
        // overflow trims the frame's top and bottom. In the example, cropLeft is 0 and cropTop is
        // 1080*1/100 = 10.
        int cropLeft = (originalBounds.right * percentTopCrop) / 100;
        int cropTop = (originalBounds.bottom * percentLeftCrop) / 100;

        // The same margin is removed from both sides. The OpenCV Rect takes x, y, width and
        // height, so the example gives 0,10 with a size of 1920x1060.
        int width = originalBounds.right - (cropLeft * 2);
        int height = originalBounds.bottom - (cropTop * 2);

        return new Rect(cropLeft, cropTop, width, height);
    }


    /**
     * Scales the frame so its width matches previewWidth, keeping its aspect ratio; each side is
     * truncated to whole pixels.
     */
    private Size computeScaledSize(int previewWidth, int previewHeight, int pixelWidth, final int pixelHeight) {
        float scaleRatio = (float) previewWidth / pixelWidth;
        return new Size((int) (pixelWidth * scaleRatio), (int) (pixelHeight * scaleRatio));
    }

    /**
     * Accepts RRGGBB or AARRGGBB without the '#'. Empty input returns 0, and an unparseable value
     * is logged and also returns 0, which is transparent black.
     */
    private int parseColor(String colorValue) {
        int color = 0;
        try {
            if (StringUtils.isEmpty(colorValue)) {
                return 0;
            }
            color = Color.parseColor("#" + colorValue);
        } catch (Exception exc) {
            AppLog.debug("CardDetectionActivity", "Unable to parse face_outline_color " + exc);
        }
        return color;
    }

    /**
     * When a card is detected, the outside outline switches to the detected color. The redraw is
     * posted to the UI thread because View.invalidate must run there.
     */
    @Override
    public void onCardDetected(boolean detected) {
        if (detected) {
            overlayView.outsideOutlinePaint.setColor(parseColor(detectedIdOutsideOutlineColor));
            overlayView.outsideOutlinePaint.setAlpha((int) (detectedIdOutsideOutlineAlpha * 255));
        }
        overlayView.setSidesOn(detected);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.invalidate();
            }
        });
    }

    /**
     * The overlay reads these flags on its next draw; this callback does not trigger a redraw
     * itself.
     */
    @Override
    public void onSearchStateChanged(boolean on, boolean bottomSearch, boolean topSearch,
                  boolean rightSlideLimitReached) {
        overlayView.searchOn = on;
        overlayView.bottomSearch = bottomSearch;
        overlayView.topSearch = topSearch;
        overlayView.rightSlideLimitReached = rightSlideLimitReached;
    }

    @Override
    public void onSlideStateChanged(boolean on, boolean rightSlideLimitReached) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Stores the inner bounds from the detection thread for the overlay to draw on its next
     * redraw.
     */
    @Override
    public void onInnerBounds(int left, int top, int right, int bottom) {
        overlayView.innerLeft = left;
        overlayView.innerTop = top;
        overlayView.innerRight = right;
        overlayView.innerBottom = bottom;
    }

    @Override
    public void onImageCaptured(Mat image, DetectionFrame frame, boolean flipImage) {
    }


    /**
     * Stores the outer bounds from the detection thread, in the same way as the inner bounds.
     */
    @Override
    public void onOuterBounds(int left, int top, int right, int bottom) {
        overlayView.outerLeft = left;
        overlayView.outerTop = top;
        overlayView.outerRight = right;
        overlayView.outerBottom = bottom;
    }

    /**
     * Each successful detection either sends the card's three text strips to recognition or, once
     * the number is accepted or the attempts run out, saves the card image and finishes with
     * SUCCESS. It returns early after finishWithStatus so later detections cannot finish twice.
     */
    @Override
    public void onDetectionSuccess(Mat image, DetectionFrame frame) {
        if (processingPaused) {
            return;
        }
        Log.d("CardDetectionActivity", ":::::::::::::::sendSuccessResult size: " + detectedFields.size() + " keys: " + detectedFields.keySet());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps the component keys to short labels for the footer; any other key gets an
                // empty label.
                StringBuilder footerText = new StringBuilder();
                for (Map.Entry<String, String> entry : componentTexts.entrySet()) {
                    String type = "";
                    if (entry.getKey().equals("CardHolderName")) {
                        type = "Name";
                    } else if (entry.getKey().equals("CardNumber")) {
                        type = "Number";
                    } else if (entry.getKey().equals("CardExpiryDate")) {
                        type = "Date";
                    }
                    footerText.append(type + " : " + entry.getValue() + "\n");
                }
                footerLabel.setText(footerText.toString());
            }
        });

        // The reading phase lasts until a valid card number is stored or cardNumberAttempts
        // reaches 8. Name and expiry are read again on every pass, and later results overwrite
        // earlier ones.
        if (!detectedFields.containsKey("CardNumber") && cardNumberAttempts<=7) {
            ImageFileStore.toBitmap(ImageFileStore.rotate(image, Core.ROTATE_90_COUNTERCLOCKWISE));
            int width = image.width();
            int height = image.height();
            // The strips are fixed fractions of the card image. For a 1170x800 image, the number
            // is at 0,400 with size 1053x120, the expiry at 549,520 with size 234x120, and the
            // name at 0,640 with size 819x64. Rects take x, y, width and height, so each height is
            // the difference between two fractions.
            Rect cardNumberRect = new Rect(0, (int) (height * 0.50), (int) (width * 0.90), (int) ((height * 0.65) - (height * 0.50)));
            Rect expiryRect = new Rect((int) (width * 0.47), (int) (height * 0.65), (int) (width * 0.20), (int) ((height * 0.80) - (height * 0.65)));
            Rect nameRect = new Rect(0, (int) (height * 0.80), (int) (width * 0.70), (int) ((height * 0.88) - (height * 0.80)));
            Mat cardNumberImage = image.submat(cardNumberRect);
            Mat expiryNumberImage = image.submat(expiryRect);
            Mat nameNumberImage = image.submat(nameRect);
            Bitmap cardNumberBitmap = ImageFileStore.toBitmap(cardNumberImage);
            Bitmap expiryBitmap = ImageFileStore.toBitmap(expiryNumberImage);
            Bitmap nameBitmap = ImageFileStore.toBitmap(nameNumberImage);
            // Each strip is doubled in size before recognition. A strip is sent only if that field
            // has no request pending, so slow recognition skips frames rather than piling up
            // requests.
            if (!nameInFlight) {
                nameInFlight = true;

                recognizeText(Bitmap.createScaledBitmap(nameBitmap, nameBitmap.getWidth() * 2, nameBitmap.getHeight() * 2, true), "CardHolderName");
            }
            if (!cardNumberInFlight) {
                cardNumberInFlight = true;

                recognizeText(Bitmap.createScaledBitmap(cardNumberBitmap, cardNumberBitmap.getWidth() * 2, cardNumberBitmap.getHeight() * 2, true), "CardNumber");
            }

            if (!expiryInFlight) {
                expiryInFlight = true;

                recognizeText(Bitmap.createScaledBitmap(expiryBitmap, expiryBitmap.getWidth() * 2, expiryBitmap.getHeight() * 2, true), "CardExpiryDate");
            }


        } else {
            // If no 16-digit number was ever accepted, the best fallback values are merged in,
            // replacing any entries with the same key.
            if (!detectedFields.containsKey("CardNumber")) {
                Log.d("CARD", "Executing fallback");
                detectedFields.putAll(fallbackFields);
            }
            ImageFileStore.toBitmap(ImageFileStore.rotate(image, Core.ROTATE_90_COUNTERCLOCKWISE));

            // The full card image is saved, copied and transformed through temporary files, then
            // read back into ImageStore. All three files are deleted afterwards, even if reading
            // fails, in which case the IOException is only logged.
            final Bitmap frameBitmap = ImageFileStore.toBitmap(image);

            final String save = "tmp";
            String path = ImageFileStore.saveBitmap(frameBitmap, save);
            String copy = ImageFileStore.copyImage(save);
            String outputPath = ImageFileStore.transformImage(copy, ImageFileStore.TRANSFORM_MODE);
            try {
                AcquisitionState.capturedImages.clear();
                ImageStore.setCardImage(FileUtils.readFile(new File(outputPath)));
            } catch (IOException exc) {
                Log.e("SDK", "" + exc);
            }
            FileUtils.deleteFile(new File(path));
            FileUtils.deleteFile(new File(copy));
            FileUtils.deleteFile(new File(outputPath));
            // The card image is added to the result map under the CARD key just before SUCCESS is
            // reported.
            detectedFields.put(CardImageType.CARD.toString(), ImageStore.getCardImage());
            finishWithStatus(ResponseStatusCode.SUCCESS);
        }

    }

    /**
     * Assigned on the UI thread so the overlay never sees the list change while it draws.
     */
    private void drawDetectedRects(final Vector<Rect> detectedRects, Mat frame) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.detectedRects = detectedRects;
                overlayView.invalidate();
            }
        });
    }


    /**
     * Works on a clone rotated 90 degrees counterclockwise, leaving the caller's Mat untouched.
     * When normal is false, the rotated image is first cut to the template card rect. Both
     * temporaries are released before the percentage is returned.
     */
    private double computeGlarePercent(Mat mat, boolean normal, int lightMean, int focusVariance) {
        Mat glareMat = mat.clone();
        Mat matPre = ImageFileStore.rotate(glareMat, Core.ROTATE_90_COUNTERCLOCKWISE);
        if (!normal) {
            Rect r = computeCardRect(matPre.width(), matPre.height(), cardTemplate);
            matPre = new Mat(matPre, r);

        }
        double glarePercent = ImageFileStore.measureGlare(matPre, lightMean, focusVariance);
        ImageFileStore.releaseMat(glareMat);
        ImageFileStore.releaseMat(matPre);
        return glarePercent;
    }

    private void reportScores(final int lightScore, final int focusScore, final double glarePercent) {
    }

    /**
     * Posted to the UI thread because it is called from the camera frame thread.
     */
    private void showAlignHint(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                centerLabel.setText("Align card inside rectangle");
            }
        });
    }


    /**
     * Without a call to super, the system back action leaves the activity open; the exit button,
     * which reports OPERATION_CANCEL, is the way out.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Sends one strip to the on-device recognizer. The result arrives asynchronously through the
     * success or failure listener, which cleans it per component, stores it in detectedFields and
     * fallbackFields, and clears that component's in-flight flag.
     */
    private void recognizeText(Bitmap image, final String componentName) {

        FirebaseVisionImage ffImage = FirebaseVisionImage.fromBitmap(image);
        FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
                .getOnDeviceTextRecognizer();
        detector.processImage(ffImage)
                        .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                            @Override
                            public void onSuccess(FirebaseVisionText firebaseVisionText) {
                                // Element texts are joined with spaces across lines and blocks, so
                                // the raw text is stored for the footer even when it is empty.
                                String extractedText = extractText(firebaseVisionText);
                                componentTexts.put(componentName, extractedText);
                                Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + componentName + " length: " + (extractedText == null ? 0 : extractedText.length()) + " -BEFORE");
                                if (!StringUtils.isEmpty(extractedText)) {
                                    String text = extractedText.trim();
                                    if (componentName.equalsIgnoreCase("CardNumber")) {
                                        // Keeps only the digits. For example, "4111 1111 1111
                                        // 1111" becomes 16 digits and is accepted; a 15- or
                                        // 17-digit read is kept only as a fallback.
                                        text = text.replaceAll(" ", "");
                                        text = text.replaceAll("[\r\n]+", "");
                                        text = text.replaceAll("[^0-9]", "");
                                        if (text.length() == 16) {
                                            text = CardNumberFormatter.format(text, "NNNNNNNNNNNNNNNN");
                                            if (NumberUtils.isNumber(text)) {
                                                Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + componentName + " length: " + text.length() + " -AFTER");
                                                detectedFields.put(componentName, text);
                                            }
                                        }
                                        // A stored fallback number is replaced only by a digit
                                        // string of equal or greater length, so a shorter misread
                                        // does not replace a longer one.
                                        if (fallbackFields.containsKey(componentName)) {
                                            String oldVal = fallbackFields.get(componentName);
                                            if (!StringUtils.isEmpty(oldVal)) {
                                                if (text.length() >= oldVal.length()) fallbackFields.put(componentName, text);
                                            }
                                        } else {
                                            fallbackFields.put(componentName, text);
                                        }


                                        cardNumberInFlight = false;
                                        // Counted only when some text came back, so empty or
                                        // failed reads never move the reading phase toward its
                                        // end.
                                        cardNumberAttempts++;
                                    } else if (componentName.equalsIgnoreCase("CardExpiryDate")) {
                                        // Takes two characters on each side of the first slash, so
                                        // "VALID THRU 12/27" becomes "12/27", which is accepted
                                        // because "1227" is all digits. Fewer than two characters
                                        // before the slash or two after it throws
                                        // IndexOutOfBoundsException, which is caught, and the
                                        // fallback then keeps the untrimmed text.
                                        if (text.contains("/")) {
                                            try {

                                                int index = text.indexOf("/");
                                                text = text.substring(index - 2, index + 3);
                                                if (NumberUtils.isDigits(text.replaceAll("/", ""))) {
                                                    Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + componentName + " length: " + text.length() + " -AFTER");
                                                    detectedFields.put(componentName, text);
                                                }
                                            } catch (IndexOutOfBoundsException ex) {
                                                ex.printStackTrace();
                                            }
                                            fallbackFields.put(componentName, text);

                                        }

                                        // Text without a slash leaves both maps unchanged, but the
                                        // flag is still cleared so the next frame can retry.
                                        expiryInFlight = false;
                                    } else if (componentName.equalsIgnoreCase("CardHolderName")) {
                                        Log.d("CARD_DETECT", "CARD_DETECT:::: component: " + componentName + " length: " + text.length() + " -AFTER");
                                        // After character correction, everything except letters
                                        // and whitespace is removed and the rest is uppercased.
                                        // The name is stored in both maps even if nothing is left.
                                        text = CardDetectionActivity.correctOcrCharacters(text);
                                        //remove special characters and numbers
                                        text = text.replaceAll("[^a-zA-Z\\s]", "");
                                        text = text.toUpperCase();
                                        detectedFields.put(componentName, text);
                                        fallbackFields.put(componentName, text);
                                        nameInFlight = false;
                                    }

                                } else {
                                    // nothing recognized: allow this component to be read again
                                    if (componentName.equalsIgnoreCase("CardNumber")) {
                                        cardNumberInFlight = false;
                                    } else if (componentName.equalsIgnoreCase("CardExpiryDate")) {
                                        expiryInFlight = false;
                                    } else if (componentName.equalsIgnoreCase("CardHolderName")) {
                                        nameInFlight = false;
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // A failed recognition only clears the flag, so the
                                        // component is retried on the next successful detection
                                        // without counting as an attempt.
                                        e.printStackTrace();
                                        if (componentName.equalsIgnoreCase("CardNumber")) {
                                            cardNumberInFlight = false;
                                        } else if (componentName.equalsIgnoreCase("CardExpiryDate")) {
                                            expiryInFlight = false;
                                        } else if (componentName.equalsIgnoreCase("CardHolderName")) {
                                            nameInFlight = false;
                                        }
                                    }
                                });

    }

    /**
     * Joins the trimmed text of each non-empty element, visiting blocks, then lines, then elements
     * in order, with single spaces between them. Elements "4111" and "1111" on separate lines
     * therefore give "4111 1111". With no blocks, the result is an empty string.
     */
    private String extractText(FirebaseVisionText result) {
        StringBuilder foundText = new StringBuilder();
        List<FirebaseVisionText.TextBlock> blockList = result.getTextBlocks();
        if (blockList.size() == 0) {
            return foundText.toString();
        } else {
            for (int i = 0; i < blockList.size(); i++) {
                FirebaseVisionText.TextBlock block = blockList.get(i);
                List<FirebaseVisionText.Line> lines = block.getLines();
                for (int j = 0; j < lines.size(); j++) {
                    List<FirebaseVisionText.Element> elements = lines.get(j).getElements();
                    for (int k = 0; k < elements.size(); k++) {
                        FirebaseVisionText.Element textElement = elements.get(k);
                        if (textElement != null && !StringUtils.isEmpty(textElement.getText())) {
                            String text = textElement.getText().trim();
                            if (StringUtils.isEmpty(foundText.toString())) {
                                foundText.append(text);
                            } else {
                                foundText.append(" ");
                                foundText.append(text);
                            }
                        }
                    }
                }
            }
            return foundText.toString();
        }
    }
}
