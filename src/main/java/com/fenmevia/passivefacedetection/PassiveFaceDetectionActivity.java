/*
 * Runs a passive liveness check on a live camera preview. Fotoapparat feeds frames to an ML Kit
 * processor, whose onFacesDetected callback checks brightness and pose with FaceFrameAnalyzer,
 * passes frames that contain faces to FaceProcessor, and redraws the oval guide. FaceProcessor
 * reports averaged liveness scores through onResult, which either saves the decoded image in
 * FaceDetectionActivity's static bitmaps and finishes with success, or, after a few grace frames
 * near the threshold, finishes as spoof. A 15 second timer to find a face, then a 20 second
 * processing timer, both lead to finishTimeout. Outcomes go through sendResponse, which may upload
 * labelled frames and then opens the preview screen or calls the SDK listener.
 */
package com.fenmevia.passivefacedetection;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.AppLog;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.FaceDetectionListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.KinesisFirehose;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.facedetection.FaceDetectionActivity;
import com.fenmevia.facedetection.FaceImagePreviewActivity;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.common.CameraUtils;
import com.fenmevia.imageprocessing.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import static io.fotoapparat.log.LoggersKt.fileLogger;
import static io.fotoapparat.log.LoggersKt.logcat;
import static io.fotoapparat.log.LoggersKt.loggers;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.FlashSelectorsKt.off;
import static io.fotoapparat.selector.FlashSelectorsKt.torch;
import static io.fotoapparat.selector.FocusModeSelectorsKt.autoFocus;
import static io.fotoapparat.selector.FocusModeSelectorsKt.continuousFocusVideo;
import static io.fotoapparat.selector.FocusModeSelectorsKt.fixed;
import static io.fotoapparat.selector.JpegQualitySelectorsKt.manualJpegQuality;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;
import static io.fotoapparat.selector.SelectorsKt.firstAvailable;
import static java.lang.Math.abs;

/**
 * Receives frame callbacks from MlKitFaceProcessor and averaged results from FaceProcessor.
 * Settings are read in readExtras from the FACE_DETECTION_BUNDLE extra before any view or camera
 * is built, so the fields below with initial values are only defaults.
 */
public class PassiveFaceDetectionActivity extends AppCompatActivity implements FaceProcessor.ResultListener, MlKitFaceProcessor.FacesDetectedListener {
    CameraView cameraView;
    TextView livenessText;
    TextView resultTextView;
    TextView modelTextView;
    MlKitFaceProcessor frameProcessor;
    OvalView ovalView;
    ImageView presenceView;
    Fotoapparat camera;
    /**
     * Replaced in readExtras by the APP_MODE extra. In DataCollection the result text stays
     * hidden. Only LivenessPrediction turns the oval green, shows the capture button or makes
     * results visible, which onResult needs before it acts.
     */
    FaceProcessor.ProcessingMode appMode = FaceProcessor.ProcessingMode.DataCollection;
    /**
     * Set true in onResume and false in onPause; the presence loop stops rescheduling itself once
     * this is false.
     */
    boolean running = false;
    Handler handler = new Handler();
    /**
     * Updated on each frame that contains faces; the presence loop treats a face seen within the
     * last 1000 ms as present.
     */
    long lastFaceTime = System.currentTimeMillis();
    int frameCount = 0;
    int permissionRequestCode = 1;
    String[] requiredPermissions = {Manifest.permission.CAMERA};

    FaceProcessor faceProcessor;

    /**
     * Static, so the value is shared by every launch of this screen in the process.
     */
    public static boolean showResultText = false;

    public static float faceAreaThreshold = 0.05f;
    /**
     * A score is Real when the averaged probability is at or above this value; readExtras can
     * replace it from a percentage.
     */
    public static float passiveThreshold = 0.9f;
    /**
     * A score is Spoof when it is below this value. With both defaults at 0.9, isReal and isSpoof
     * are exact complements.
     */
    public static float spoofThreshold = 0.90f;
    public static int maxFrameHistory = 8;
    private boolean showPreviewScreen = true;
    private boolean launchFrontCamera = true;
    private boolean allowBothCamera = false;
    private boolean enableCropping = false;
    private boolean enableDoNotCapture = false;
    private int saturationValue = 5;
    private boolean uploadFaceData = false;
    private boolean enableBgr = false;
    private String tooMuchLightMessage;
    private String lookStraightMessage;
    private String downloadingMessage;
    private String frameFaceInsideMessage;
    private String tooDarkMessage;
    private Bundle faceDetectionBundle;
    private String backButtonColor = "487D95";
    private String outlineColor = "FFFFFF";
    private float backButtonAlpha = 1;
    private float outlineAlpha = 50;
    /**
     * Number of consecutive frames without a face; a frame with a face resets it to 0, and
     * reaching exactly 2 clears the processor history once.
     */
    private int noFaceCount;
    /**
     * Pixel size of the display, stored in onCreate and read by cropToPreview to map camera images
     * onto the screen.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private boolean showCustomUi;
    private int faceOutlineImageId = -1;
    private int faceOutsideOutlineImageId = -1;
    private ArrayList<Integer> progressImageIds = new ArrayList<>();
    private int progressFrameDelay = 500;
    private int turnArrowFirstId = -1;
    private int turnArrowSecondId = -1;
    private int turnArrowThirdId = -1;
    private int turnArrowFourthId = -1;
    private int turnArrowSize;
    private ImageButton backButton;
    private ImageButton cameraSwitchButton;
    private RelativeLayout baseView;
    private ImageView faceOutlineView;
    private ImageView faceOutsideOutlineView;
    private int cameraIconResId = -1;
    /**
     * Set on the first frame where the processor is Running with history; this swaps the init
     * timer for the processing timer and stops the init timeout from firing.
     */
    private boolean faceDetected = false;
    private float lastMarginX = 0;
    private float lastMarginY = 0;
    private JSONObject imageConfigJson = new JSONObject();
    private boolean useFrontCamera;
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String additionalDataJson = "";
    /**
     * Guards finishWithSuccess so only one success is reported; it is also passed to the preview
     * screen and to OfflineCallTask.
     */
    private boolean successCallbackSent = false;
    private boolean offlineBackgroundCall = false;
    private boolean offlineCallSent = false;

    /**
     * Percentage of the base view trimmed from each side of the custom outline images; at 0 they
     * cover the whole base view rectangle.
     */
    private static int facePaddingPercent = 0;
    private boolean useVerticalPadding = true;
    private AnimationDrawable progressAnimation;
    private CountDownTimer initTimer;
    private CountDownTimer processingTimer;
    /**
     * Counts frames whose score was just under passiveThreshold; while it is 10 or less, such
     * frames add to it instead of ending the check as spoof.
     */
    private int nearThresholdCount;

    private String autoCaptureFlag = "N";

    FaceFrameAnalyzer frameAnalyzer = new FaceFrameAnalyzer();
    private ProgressDialog loadingDialog;
    private boolean modelDownloading;
    /**
     * Counts frames with bad brightness; above 5 the too-much-light message is shown.
     */
    private int stableFrameCount;
    private boolean resultUploaded;
    public static int faceModelVersion = 3;
    public static boolean useStoredFace = false;
    private float capturedScore;
    /**
     * Set once retries exceed the manual capture limit; only then do frames inside the oval keep a
     * bitmap and show the capture button.
     */
    private boolean manualCaptureReady = false;
    /**
     * Cleared when the capture button is used and sent to the preview screen as Is_Auto_Capture
     * "Y" or "N".
     */
    private boolean autoCapture = true;
    private ImageButton captureButton;
    private boolean manualCaptureEnabled = false;
    private int manualCaptureTime = 60;
    private int manualCaptureRetryCount = 2;
    /**
     * Starts from the intent's Retry_Count extra, goes up on each finish while manual capture is
     * enabled, and is sent back to the preview screen.
     */
    private int retryCount = 0;
    /**
     * Latest frame saved while manual capture is ready and the face fits the oval; the capture
     * button crops and previews it.
     */
    private Bitmap capturedBitmap = null;

    /**
     * Configuration used when the switch button moves between lenses; it repeats the selections
     * made in createFotoapparat, without lens or logger settings.
     */
    private CameraConfiguration.Builder cameraConfigBuilder = CameraConfiguration.builder()
            .photoResolution(standardRatio(highestResolution()))
            .previewResolution(standardRatio(
                new Function1<Iterable<Resolution>, Resolution>() {
                    public Resolution invoke(Iterable<Resolution> resolutions) {
                        // Picks the preview size whose pixel area is closest to 640x480 = 307200.
                        // Example: 800x600 (480000, off by 172800) beats 352x288 (101376, off by
                        // 205824). Because the test is strict, a tie keeps the earlier size.
                        Resolution selected = resolutions.iterator().next();
                        for (Resolution resolution : resolutions) {
                            int targetArea = 640*480;
                            if(abs(resolution.getArea() - targetArea) < abs(selected.getArea() - targetArea)){
                                selected = resolution;
                            }
                        }
                        Log.d("PassiveFaceDetection", "Setting preview resolution to: "+selected);
                        return selected;
                    }
                }
        ))
            .focusMode(firstAvailable(
                    continuousFocusVideo(),
                    autoFocus(),
                    fixed()
            ))
            .flash(firstAvailable(
                    off(),
                    torch()
            ))
            .sensorSensitivity(CameraUtils.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity()
                    : SensorSensitivitySelectorsKt.lowestSensorSensitivity()).frameProcessor(frameProcessor)
            .jpegQuality(manualJpegQuality(99));

    /**
     * Order matters: readExtras must fill the colors, labels and flags before initViews uses them,
     * and the screen size must be stored before any crop runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.passive_face_detection);
        getSupportActionBar().hide();
        readExtras();
        loadLabels();

        // Requests the camera permission when it is missing; setup below goes on without waiting
        // for the answer.
        if (!PassiveFaceDetectionActivity.hasPermissions(this, requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions,
                    permissionRequestCode);
        }

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        initViews();

        FirebaseApp.initializeApp(this);

        initServices();
        AdditionalDataBuilder.initialize();
    }

    /**
     * Finds the layout views, applies the colors and alpha from readExtras, and attaches the back,
     * switch and capture handlers. The custom outline overlays are added later, once the base view
     * has been laid out.
     */
    private void initViews() {
        baseView = findViewById(R.id.face_detection_baseview);
        cameraView = findViewById(R.id.camera_view);
        modelTextView = findViewById(R.id.modelTextView);
        captureButton = findViewById(R.id.capture_btn);
        captureButton.setColorFilter(Color.DKGRAY);
        livenessText = findViewById(R.id.liveness);
        // The liveness text shows the raw averaged score, so it is visible only in SDK debug mode.
        if(ImageProcessingSDK.isEnableDebug()) {
            livenessText.setVisibility(View.VISIBLE);
        }else{
            livenessText.setVisibility(View.INVISIBLE);
        }
        resultTextView = findViewById(R.id.realOrSpoofView);
        presenceView = findViewById(R.id.presenceView);
        faceOutlineView = new ImageView(this);
        faceOutsideOutlineView = new ImageView(this);

        backButton = findViewById(R.id.back_img_button);
        backButton.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, R.drawable.back_cancel_arrow));
        // Colors are stored as hex digits without '#', so the default "487D95" becomes "#487D95";
        // a value Color.parseColor cannot read throws IllegalArgumentException.
        backButton.setColorFilter(Color.parseColor("#" + backButtonColor));
        backButton.setAlpha(backButtonAlpha);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCancelled();
            }
        });

        ovalView = findViewById(R.id.oval);

        ovalView.paint.setColor(Color.parseColor("#" + outlineColor));
        // The outline alpha is a percentage: the default 50 gives 127.
        ovalView.paint.setAlpha((int) (255 * outlineAlpha / 100));

        cameraSwitchButton = findViewById(R.id.camera_switch);
        // The lens switch appears only when ALLOW_BOTH_CAMERA was set in the bundle.
        cameraSwitchButton.setVisibility(allowBothCamera ? View.VISIBLE : View.GONE);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the lens and rebuilds the camera configuration with the current
                // frameProcessor. sensorRotated follows the front lens so the processor can
                // account for its mirrored orientation. Errors are only logged.
                try {
                    if (useFrontCamera) {
                        useFrontCamera = false;
                        camera.switchTo(back(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    } else {
                        useFrontCamera = true;
                        camera.switchTo(front(), cameraConfigBuilder.frameProcessor(frameProcessor).build());
                    }
                    frameProcessor.sensorRotated = useFrontCamera;
                    // A custom icon from FACE_TOGGLE_CAMERA_ICON replaces both built-in front and
                    // back icons.
                    if (cameraIconResId > -1) {
                        cameraSwitchButton.setImageResource(cameraIconResId);
                    } else if (useFrontCamera) {
                        cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
                    } else {
                        cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
                    }
                }catch(Exception e){
                    Log.d("PassiveFaceDetection","Camera switch: "+e);
                }
            }
        });

        if (cameraIconResId > -1) {
            cameraSwitchButton.setImageResource(cameraIconResId);
        } else if (launchFrontCamera) {
            cameraSwitchButton.setImageResource(R.drawable.cam_switch_front);
        } else {
            cameraSwitchButton.setImageResource(R.drawable.cam_switch_back);
        }

        if(FaceProcessor.ProcessingMode.DataCollection == appMode) {
            if(ImageProcessingSDK.isEnableDebug()) {
                livenessText.setVisibility(View.VISIBLE);
            } else {
                livenessText.setVisibility(View.INVISIBLE);
            }
            resultTextView.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.envView).setVisibility(View.GONE);

        // Posted so it runs after layout, when getGlobalVisibleRect returns real bounds. Padding
        // example: right=1080 and facePaddingPercent=10 give xPadding=108 and an overlay width of
        // 1080-216=864. Without useVerticalPadding, the vertical padding equals xPadding.
        baseView.post(new Runnable() {
            @Override
            public void run() {
                Rect faceDetectionBaseViewRect = new Rect();
                baseView.getGlobalVisibleRect(faceDetectionBaseViewRect);
                int left = faceDetectionBaseViewRect.left;
                int top = faceDetectionBaseViewRect.top;
                int right = faceDetectionBaseViewRect.right;
                int bottom = faceDetectionBaseViewRect.bottom;
                AppLog.log("PassiveFaceDetection", "FACE" + " : faceDetectionBaseView : left: " + left + " top: " + top + " right: " + right + " bottom: " + bottom);

                int xPadding = (right * facePaddingPercent) / 100;
                int yPadding = useVerticalPadding ? (bottom * facePaddingPercent) / 100 : xPadding;

                AppLog.log("PassiveFaceDetection","FACE" + " : faceDetectionBaseView2 :  xPadding: " + xPadding + " yPadding: " + yPadding);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((right - (xPadding * 2)), (bottom - (yPadding * 2)));
                params.setMargins((left + xPadding), (top + yPadding), 0, 0);
                // Custom outline images replace the drawn oval; both images share the same layout
                // rectangle.
                if(showCustomUi && faceOutlineImageId > -1){
                    faceOutlineView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, faceOutlineImageId));
                    faceOutlineView.setLayoutParams(params);
                    faceOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    baseView.addView(faceOutlineView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    faceOutlineView.setVisibility(View.GONE);
                }
                // This second check runs after the first and decides the oval's final visibility.
                // With an outline image but no outside image, the oval ends up VISIBLE again.
                if(showCustomUi && faceOutsideOutlineImageId > -1){
                    faceOutsideOutlineView.setImageDrawable(ContextCompat.getDrawable(PassiveFaceDetectionActivity.this, faceOutsideOutlineImageId));
                    faceOutsideOutlineView.setLayoutParams(params);
                    faceOutsideOutlineView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    baseView.addView(faceOutsideOutlineView);
                    ovalView.setVisibility(View.GONE);
                } else {
                    ovalView.setVisibility(View.VISIBLE);
                    faceOutsideOutlineView.setVisibility(View.GONE);
                }
            }
        });
        ((TextView)findViewById(R.id.frame_face_inside_txtview)).setText(frameFaceInsideMessage);
        // Manual capture calls openPreview directly with SUCCESS and skips sendResponse, so
        // nothing is uploaded and successCallbackSent is left unchanged.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCapture = false;
                if(capturedBitmap != null){
                    Bitmap croppedBitmap = cropToPreview(capturedBitmap);

                    try {
                        FaceDetectionActivity.originalBitmap = capturedBitmap;

                        if (null != croppedBitmap) {
                            FaceDetectionActivity.capturedFaceBitmap = croppedBitmap;
                            FaceDetectionActivity.previewFaceBitmap = croppedBitmap;
                        } else {
                            FaceDetectionActivity.capturedFaceBitmap = capturedBitmap;
                            FaceDetectionActivity.previewFaceBitmap = capturedBitmap;
                        }
                    } catch (Exception e) {
                        AppLog.log("PassiveFaceDetection", "onCameraFrame captureButton Exc: " + e.getMessage());
                    }
                    openPreview(ResponseStatusCode.SUCCESS);
                }
            }
        });
    }
    /**
     * Builds a fresh MlKitFaceProcessor and FaceProcessor on every resume. frameProcessor must
     * exist before createFotoapparat, which writes to it and gives it to the camera.
     */
    @Override
    protected void onResume(){
        super.onResume();
        try{
            running = true;

            frameProcessor = new MlKitFaceProcessor(this);
            // This activity serves as both the context and the ResultListener of the processor.
            faceProcessor = new FaceProcessor(this, appMode, "gs://faceid-app.example", "prd", this);
            // Same percentage rule as the thresholds in readExtras: 60 becomes 0.6, and a negative
            // value or an absent key keeps the analyzer's own value.
            int eyeOpenThresholdValue = faceDetectionBundle.getInt("EYES_OPEN_THRESHOLD", -1);
            if (eyeOpenThresholdValue >= 0) {
                faceProcessor.eyeOpenThreshold = ((float) eyeOpenThresholdValue) / 100;
            }

            // Worked example: width 1080 and height 2160 give w2=1440 and margin
            // (2160-1440)/2=360. With ovalMarginX 0.1 that adds 144 to make 504, about 23.3% of
            // the height, so the bounds are 108, 504, 972, 1656.
            ovalView.post(new Runnable() {
                @Override
                public void run() {
                    // The oval covers a 4:3 area sized from the view width, centered vertically
                    float ratio = (float) (4.0 / 3);
                    float w = ovalView.getWidth();
                    float h = ovalView.getHeight();
                    float w2 = w * ratio;
                    float margin = (h - w2) / 2;
                    margin += w2 * faceProcessor.ovalMarginX;
                    float marginPercentage = margin * 100 / ovalView.getHeight();
                    ovalView.bounds = new RectF(ovalView.getWidth() * faceProcessor.ovalMarginX,
                            ovalView.getHeight() * marginPercentage / 100f,
                            ovalView.getWidth() * (1 - faceProcessor.ovalMarginX),
                            ovalView.getHeight() * (1 - (marginPercentage / 100f)));
                    ovalView.postInvalidate();
                }
            });
            camera = createFotoapparat(launchFrontCamera);

            if(null != camera) {
                camera.start();
            }

            // Presence indicator loop: every second it shows online if a face arrived in the last
            // 1000 ms, and reschedules itself while running is true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long delta = Math.abs(System.currentTimeMillis() - lastFaceTime);
                    Log.d("Timer", "" + delta);
                    if (delta < 1000) {
                        presenceView.setImageResource(android.R.drawable.presence_online);
                    } else {
                        presenceView.setImageResource(android.R.drawable.presence_offline);
                    }
                    if (running) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }, 1000);

            // Wait for the face model download, otherwise start the timeout for finding a face
            if(!ImageProcessingSDK.isModelDownloaded) {
                // resumeAfterModelDownload reads this flag on the first frame after the download
                // to restart the session.
                modelDownloading = true;
                showModelDownloadDialog();
            }
            else{
                // 15 seconds to find a face before finishTimeout; the first detected face cancels
                // this timer.
                startInitTimer(15);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        try {
            running = false;
            camera.stop();
            if(!resultUploaded) {
                faceProcessor.stopThreads();
            }
            frameProcessor = null;
            cancelInitTimer();
            cancelProcessingTimer();
            dismissLoadingDialog();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the camera for the chosen lens and records that choice in useFrontCamera and in the
     * processor's sensorRotated flag. The highest standard-ratio photo resolution is used for
     * stills, the preview closest to 640x480 is sent for detection, and logs go to logcat and a
     * file.
     */
    private Fotoapparat createFotoapparat(boolean frontCam) {
        useFrontCamera = frontCam;
        frameProcessor.sensorRotated = frontCam;
        // Selector for the front or back lens, picked from the frontCam flag.
        Function1<? super Iterable<? extends LensPosition>, LensPosition> lensPosition = frontCam ? front() : back();
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .photoResolution(standardRatio(highestResolution()))
                .previewResolution(standardRatio(
                        new Function1<Iterable<Resolution>, Resolution>() {
                            public Resolution invoke(Iterable<Resolution> resolutions) {
                                Resolution selected = resolutions.iterator().next();
                                for (Resolution resolution : resolutions) {
                                    int targetArea = 640*480;
                                    if(abs(resolution.getArea() - targetArea) < abs(selected.getArea() - targetArea)){
                                        selected = resolution;
                                    }
                                }
                                Log.d("PassiveFaceDetection", "Setting preview resolution to: "+selected);
                                return selected;
                            }
                        }
                ))
                .lensPosition(lensPosition)
                .focusMode(firstAvailable(
                        continuousFocusVideo(),
                        autoFocus(),
                        fixed()
                ))
                .flash(firstAvailable(
                        off(),
                        torch()
                ))
                .sensorSensitivity(CameraUtils.highSensitivity ? SensorSensitivitySelectorsKt.highestSensorSensitivity()
                        : SensorSensitivitySelectorsKt.lowestSensorSensitivity()).frameProcessor(frameProcessor)
                .logger(loggers(
                    logcat(),
                    fileLogger(this)
                ))
                .jpegQuality(manualJpegQuality(99))

                .build();
    }

    @Override
    public void onProcessingStopped() {

    }

    /**
     * Sends the labelled result through UploadTask on the shared thread pool, with a new
     * transaction id and the faceProcessor whose label, score and frames sendResponse has just
     * set.
     */
    protected void uploadResult(String resultLabel){
        new UploadTask(this, "https://uat.service.example/IDS/service/integ/thirdparty/upsert", "YOUR_LOGIN_ID", "YOUR_PASSWORD",
                "YOUR_MERCHANT_ID", createTransactionId(), "YOUR_PRODUCT_ID", resultLabel, faceProcessor).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds "IDMTPIAF_" followed by the current epoch milliseconds, then "_" and the hardware id
     * when the SDK has one.
     */
    public  static String createTransactionId() {
        String transactionId = "IDMTPIAF_" + new Date().getTime();
        if (!StringUtils.isEmpty(ImageProcessingSDK.getHardwareId())) {
            transactionId += "_" + ImageProcessingSDK.getHardwareId();
        }
        return transactionId;
    }

    /**
     * Called for each analyzed frame. Processing work happens here and UI changes are posted with
     * runOnUiThread. Frames are ignored until the face model has been downloaded.
     */
    @Override
    public void onFacesDetected(FirebaseVisionImage image, List<FirebaseVisionFace> faces) {
        captureButton.setVisibility(View.INVISIBLE);
        if(!ImageProcessingSDK.isModelDownloaded){
            return;
        }

        // The first frame after the model finishes downloading dismisses the dialog and runs the
        // onPause teardown and the onResume setup again, which starts the init timer. Frames that
        // arrive before then are ignored.
        resumeAfterModelDownload();

        // Fills frameAnalyzer's brightness fields, read below and in the debug text.
        frameAnalyzer.computeImageMetrics(image, 250);

        boolean frontal = frameAnalyzer.isFrontal(faces);
        boolean faceDark = frameAnalyzer.isFaceDark(image, faces);

        // While brightness is bad the count rises. Once above 5, good frames keep it rising until
        // 10, then reset it. Trace: after 6 bad frames, good frames move it 7, 8, 9, 10 and then
        // to 0, so the light warning stays for four good frames.
        if (!frameAnalyzer.brightnessOk) {
            stableFrameCount++;
        } else if (stableFrameCount > 5 && stableFrameCount < 10) {
            stableFrameCount++;
        } else {
            stableFrameCount = 0;
        }
        // Raises the priority of the thread that delivers frames.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Only frames with faces reach FaceProcessor; its results come back through onResult.
        if (!faces.isEmpty()) {
            noFaceCount = 0;
            faceProcessor.processFrame(image, faces, frameAnalyzer);
            lastFaceTime = System.currentTimeMillis();
        } else {
            //Reset/clear the history if no face is detected in two consecutive sampled frames... avoids accumulating false positive frames
            noFaceCount++;
            // The equality check clears history once per run of empty frames, at the second one,
            // not on each later empty frame.
            if (noFaceCount == 2 && faceProcessor != null && faceProcessor.historyFrames != null) {
                Log.d("PassiveFaceDetection", "FACE clear history : " + noFaceCount);
                faceProcessor.clearHistory();
            }
        }

        runOnUiThread(() -> {
            String debugText = "";
            if (ImageProcessingSDK.isEnableDebug()) {
                debugText = "Mean: " + String.format("%.2f", frameAnalyzer.meanBrightness) + "\n% Above: " + String.format("%.2f", frameAnalyzer.abovePercent) + "% Thresh: " + String.format("%.2f", frameAnalyzer.brightnessScore) + "\n Y: " + frameAnalyzer.headEulerY + "\n Dark: " + frameAnalyzer.darkPercent + "\n";
            }

            // Only one hint is shown, in this order of priority: too much light, then not frontal,
            // then face too dark.
            if (stableFrameCount > 5) {
                debugText += tooMuchLightMessage;
            } else if (!frontal) {
                debugText += lookStraightMessage;
            } else if (faceDark) {
                debugText += tooDarkMessage;
            }

            PassiveFaceDetectionActivity.this.modelTextView.setText(debugText);

            // Recomputes the vertical oval margin as onResume does and stores it in
            // faceProcessor.ovalMarginY, so the processor and the drawn oval use the same bounds.
            try {
                Log.d("PassiveFaceDetection", "onFaceProcessed");
                float ratio = (float) (4.0 / 3);
                float w = ovalView.getWidth();
                float h = ovalView.getHeight();
                float w2 = w * ratio;
                float margin = (h - w2) / 2;
                margin += w2 * faceProcessor.ovalMarginX;
                float marginPercentage = margin * 100 / ovalView.getHeight();
                faceProcessor.ovalMarginY = marginPercentage / 100;

                // The oval follows the processor only while it is Running with more than one
                // history frame. sendResponse sets the state to Finished, which stops these
                // updates.
                if (faceProcessor.historySize() > 1 && faceProcessor.currentState != null && faceProcessor.currentState.status == FaceProcessor.StateStatus.Running) {
                    ovalView.setVisibility(View.VISIBLE);
                    lastMarginX = faceProcessor.ovalMarginX;
                    lastMarginY = faceProcessor.ovalMarginY;
                    ovalView.bounds = new RectF(ovalView.getWidth() * faceProcessor.ovalMarginX,
                            ovalView.getHeight() * faceProcessor.ovalMarginY,
                            ovalView.getWidth() * (1 - faceProcessor.ovalMarginX),
                            ovalView.getHeight() * (1 - faceProcessor.ovalMarginY));
                    ovalView.postInvalidate();

                    // The first qualifying frame replaces the 15 second init timer with a 20
                    // second processing timer.
                    if (!faceDetected) {
                        faceDetected = true;
                        cancelInitTimer();
                        startProcessingTimer(20);
                    }

                    // A face inside the oval with enough coverage in LivenessPrediction mode is
                    // the only case that can turn the guide green or show the capture button.
                    if(FaceProcessor.ProcessingMode.LivenessPrediction == appMode && faceProcessor.allPointsInside && faceProcessor.ovalCoverageEnough){
                        if(manualCaptureEnabled && manualCaptureReady){
                            //Save frame
                            capturedBitmap = image.getBitmap();
                            captureButton.setVisibility(View.VISIBLE);
                        }else{
                            captureButton.setVisibility(View.INVISIBLE);
                        }
                        // Green, or the progress animation with custom UI, needs open eyes and the
                        // processor's two validity flags; otherwise the guide stays grey.
                        if (faceProcessor.eyesOpen && faceProcessor.faceValid && faceProcessor.facesValid) {
                            if (showCustomUi && faceOutlineImageId > -1) {
                                faceOutlineView.setVisibility(View.VISIBLE);
                                faceOutsideOutlineView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);

                                stopProgressAnimation();
                                startProgressAnimation();
                            } else {
                                faceOutlineView.setVisibility(View.GONE);
                                faceOutsideOutlineView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.color = Color.GREEN;
                            }
                        } else {
                            if (showCustomUi && faceOutlineImageId > -1) {
                                faceOutlineView.setVisibility(View.GONE);
                                faceOutsideOutlineView.setVisibility(View.VISIBLE);
                                ovalView.setVisibility(View.GONE);
                                stopProgressAnimation();
                            } else {
                                faceOutlineView.setVisibility(View.GONE);
                                faceOutsideOutlineView.setVisibility(View.GONE);
                                ovalView.setVisibility(View.VISIBLE);
                                ovalView.color = Color.GRAY;
                            }
                        }
                    } else {
                        if (showCustomUi && faceOutlineImageId > -1) {
                            faceOutlineView.setVisibility(View.GONE);
                            faceOutsideOutlineView.setVisibility(View.VISIBLE);
                            ovalView.setVisibility(View.GONE);
                            stopProgressAnimation();
                        } else {
                            faceOutlineView.setVisibility(View.GONE);
                            faceOutsideOutlineView.setVisibility(View.GONE);
                            ovalView.setVisibility(View.VISIBLE);
                            ovalView.color = Color.GRAY;
                        }
                    }

                    // Result text becomes visible only after more than 5 history frames with the
                    // face placed correctly. onResult does nothing while it is hidden, so this
                    // gates every liveness decision.
                    if(faceProcessor.historySize() > 5) {
                        if (FaceProcessor.ProcessingMode.LivenessPrediction == appMode && faceProcessor.allPointsInside && faceProcessor.ovalCoverageEnough) {
                            resultTextView.setVisibility(View.VISIBLE);
                        } else {
                            resultTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (faceDetected) {
                    if (showCustomUi && faceOutlineImageId > -1) {
                        faceOutlineView.setVisibility(View.GONE);
                        faceOutsideOutlineView.setVisibility(View.VISIBLE);
                        ovalView.setVisibility(View.GONE);
                        stopProgressAnimation();
                    } else {
                        faceOutlineView.setVisibility(View.GONE);
                        faceOutsideOutlineView.setVisibility(View.GONE);
                        if(noFaceCount == 0){
                            ovalView.setVisibility(View.VISIBLE);
                        }else {
                            ovalView.setVisibility(View.INVISIBLE);
                        }
                        ovalView.color = Color.GRAY;
                        resultTextView.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (IndexOutOfBoundsException ioobe) {
            }
        });
    }

    /**
     * FaceProcessor reports per-frame and averaged probabilities plus the path of a saved image.
     * Only avgProbability drives decisions, and only while resultTextView is visible.
     */
    @Override
    public void onResult(float probability, float avgProbability, String imagePath, Rect boundingBox) {
        runOnUiThread(()-> {
            livenessText.setText(String.format("%.4f", avgProbability));
            if(resultTextView.getVisibility() == View.VISIBLE) {
                String label = getResultLabel(avgProbability);
                int color = getResultColor(avgProbability);
                boolean storeCapturedImage = false;
                // A Real score without a saved image is shown as Spoof and goes to the spoof
                // branch below. There, with equal thresholds, a score of 0.9 or more neither
                // finishes nor reports spoof.
                if(isReal(avgProbability)){
                    if(StringUtils.isEmpty(imagePath)){
                        label = "Spoof";
                        color = Color.RED;
                        storeCapturedImage = false;
                    } else {
                        storeCapturedImage = true;
                    }
                } else {
                    storeCapturedImage = false;
                }

                if(showResultText) {
                    resultTextView.setText(label);
                    resultTextView.setTextColor(color);
                }else{
                    resultTextView.setText("");
                }

                // Success path: decode the saved frame, crop it to the preview, publish it through
                // FaceDetectionActivity's static bitmaps, build metadata, then finish once.
                if(storeCapturedImage) {
                    if (showCustomUi && faceOutlineImageId > -1) {
                        faceOutlineView.setVisibility(View.VISIBLE);
                        faceOutsideOutlineView.setVisibility(View.VISIBLE);
                        ovalView.setVisibility(View.GONE);
                        stopProgressAnimation();
                        startProgressAnimation();
                    } else {
                        faceOutlineView.setVisibility(View.GONE);
                        faceOutsideOutlineView.setVisibility(View.GONE);
                        ovalView.setVisibility(View.VISIBLE);
                        ovalView.color = Color.GREEN;
                    }
                    Bitmap image = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeFile returns null for an unreadable path, and then this frame has no
                    // further effect.
                    image = BitmapFactory.decodeFile(imagePath, options);
                    if (null != image) {
                        Bitmap croppedBitmap = cropToPreview(image);

                        try {
                            FaceDetectionActivity.originalBitmap = image;

                            if (null != croppedBitmap) {
                                FaceDetectionActivity.capturedFaceBitmap = croppedBitmap;
                                FaceDetectionActivity.previewFaceBitmap = croppedBitmap;
                            } else {
                                FaceDetectionActivity.capturedFaceBitmap = image;
                                FaceDetectionActivity.previewFaceBitmap = image;
                            }
                            String averageLivenessScore = "" + avgProbability;
                            String operationTime = String.valueOf(AdditionalDataBuilder.generateId());
                            // The label of the last model result is read from TfLiteProcessor's
                            // static field.
                            String faceDetectionResultLabel = TfLiteProcessor.lastResult;

                            imageConfigJson = buildMetaDataJson(averageLivenessScore, operationTime, faceDetectionResultLabel);
                            //Store the image and corresponding metadata and fire callback
                            if(ImageProcessingSDK.enableKinesisFirehose){
                                JSONObject kinesisRecordjson = ImageProcessingSDK.getEventRecordJson("SelfieCapture", AdditionalDataBuilder.buildRecordId(AdditionalDataBuilder.generateId()), AdditionalDataBuilder.formatTimestamp(System.currentTimeMillis()));
                                KinesisFirehose.getInstance(this).saveKinesisRecords(this, kinesisRecordjson);
                            }
                            // With ENABLE_DONOTCAPTURE, scoring continues and the activity never
                            // finishes on its own.
                            if(!successCallbackSent && !enableDoNotCapture) {
                                capturedScore = avgProbability;
                                finishWithSuccess();
                            }
                        } catch (Exception e) {
                            AppLog.log("PassiveFaceDetection", "onCameraFrame storeResultImages Exc: " + e.getMessage());
                            finishCancelled();
                        }
                    }
                } else {
                    //Check if spoof
                    if(avgProbability > passiveThreshold - 0.1 && nearThresholdCount <= 10){
                        // Near the threshold: allow a few more frames before deciding
                        nearThresholdCount++;
                    } else if (isSpoof(avgProbability)){
                        // Images collected so far are discarded before a spoof result is reported.
                        AcquisitionState.capturedImages.clear();
                        if(!enableDoNotCapture) {
                            capturedScore = avgProbability;
                            finishNotDetected();
                        }
                    }
                }
            }
        });
    }

    /**
     * Inclusive at the threshold: 0.90 counts as Real with the default.
     */
    private boolean isReal(float avgProbability) {
        return avgProbability >= passiveThreshold;
    }
    /**
     * When set apart through the bundle, for example passive 0.9 and spoof 0.7, a score of 0.8 is
     * neither Real nor Spoof.
     */
    private boolean isSpoof(float avgProbability) {
        return avgProbability < spoofThreshold;
    }

    /**
     * Returns "Real" when isReal holds and "Spoof" otherwise.
     */
    private String getResultLabel(float value){
        String label = "Spoof";
        if(isReal(value)){
            label = "Real";
        }else{
            label = "Spoof";
        }
        return label;
    }

    /**
     * Green for scores isReal accepts, red for all others, matching getResultLabel.
     */
    private int getResultColor(float value){
        int color = Color.RED;
        if(isReal(value)){
            color = Color.GREEN;
        }else{
            color = Color.RED;
        }
        return color;
    }

    private void initServices() {
    }

    /**
     * The flag is set before sendResponse, so a later frame cannot report a second success.
     */
    private void finishWithSuccess() {
        successCallbackSent = true;
        if(manualCaptureEnabled){
            retryCount++;
        }
        sendResponse(ResponseStatusCode.SUCCESS);
    }

    /**
     * With manual capture enabled, once retries exceed the limit no response is sent; instead the
     * capture button is enabled and the session continues. Example with limit 2: retryCount 1
     * becomes 2 and reports; an intent carrying 2 becomes 3 and enables manual capture.
     */
    private void finishNotDetected() {
        if(manualCaptureEnabled){
            retryCount++;
        }
        if(manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureReady = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.LIVE_FACE_NOT_DETECTED);
        }
    }

    /**
     * Same retry rule as finishNotDetected, but the response it sends is OPERATION_TIMEOUT.
     */
    private void finishTimeout() {
        if(manualCaptureEnabled){
            retryCount++;
        }
        if(manualCaptureEnabled && retryCount > manualCaptureRetryCount) {
            manualCaptureReady = true;
        } else {
            captureButton.setVisibility(View.INVISIBLE);
            sendResponse(ResponseStatusCode.OPERATION_TIMEOUT);
        }
    }

    /**
     * Resets the retry count, reports OPERATION_CANCEL to the listener and closes the screen.
     */
    private void finishCancelled() {
        retryCount = 0;
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    /* Uploads the face data if enabled and reports the result to the caller
     *  */
    public void sendResponse(ResponseStatusCode responseStatusCode) {
        // Stops the processing timer and marks the processor Finished, which ends oval updates. A
        // cancel never uploads. Other codes upload at most once, and only with UPLOAD_FACE_DATA.
        cancelProcessingTimer();
        faceProcessor.currentState.status = FaceProcessor.StateStatus.Finished;
        if(ResponseStatusCode.OPERATION_CANCEL != responseStatusCode) {
            if (uploadFaceData && !resultUploaded) {
                resultUploaded = true;
                Log.d("PassiveFaceDetection", "sendResponseToCaller uploading face data");
                FaceProcessor.LivenessLabel label = FaceProcessor.LivenessLabel.Default;
                String resultLabel = "";
                if (ResponseStatusCode.SUCCESS == responseStatusCode) {
                    label = FaceProcessor.LivenessLabel.Real;
                    resultLabel = "Real";
                } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode) {
                    label = FaceProcessor.LivenessLabel.Spoof;
                    resultLabel = "Spoof";
                } else if (ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                    label = FaceProcessor.LivenessLabel.Timeout;
                    resultLabel = "Timeout";
                }
                faceProcessor.setLabel(label);
                faceProcessor.setAverageLiveness(capturedScore);
                // Unless stored faces are in use, the history frames become the debug frames that
                // UploadTask receives.
                if(!useStoredFace) {
                    faceProcessor.debugFrames = faceProcessor.historyFrames;
                }
                uploadResult(resultLabel);
            }
        }
        // Routing on the UI thread: success opens the preview; spoof or timeout may first start
        // the offline call, at most once, and then open the preview; any other code, such as
        // cancel, goes to the SDK listener with an empty map.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ResponseStatusCode.SUCCESS == responseStatusCode) {
                    openPreview(responseStatusCode);
                } else if (ResponseStatusCode.LIVE_FACE_NOT_DETECTED == responseStatusCode || ResponseStatusCode.OPERATION_TIMEOUT == responseStatusCode) {
                    if(offlineBackgroundCall && !offlineCallSent) {
                        offlineCallSent = true;
                        OfflineCallTask offlineCallTask = new OfflineCallTask(PassiveFaceDetectionActivity.this, loginId, applicationCode, password, merchantId, productId, productName, additionalDataJson, idServerUrl, successCallbackSent);
                        offlineCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    openPreview(responseStatusCode);
                }else {
                    // The image processing response listener is used when present; otherwise the
                    // general SDK listener is cast to FaceDetectionListener.
                    if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatusCode));
                    } else {
                        ((FaceDetectionListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).onFaceDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(responseStatusCode));
                    }
                }
            }
        });
    }
    /**
     * Writes the retry type and success flags into the same bundle the activity was launched with,
     * passes the metadata, retry count, capture mode and status to FaceImagePreviewActivity, and
     * closes this screen.
     */
    private void openPreview(ResponseStatusCode responseStatusCode) {
            Intent intent = new Intent(PassiveFaceDetectionActivity.this, FaceImagePreviewActivity.class);
        faceDetectionBundle.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
        faceDetectionBundle.putBoolean("IS_SUCCESS_CALL_BACK", successCallbackSent);
        faceDetectionBundle.putBoolean("IS_PASSIVE_FACE_DETECTION", true);
        intent.putExtra("FACE_DETECTION_BUNDLE", faceDetectionBundle);
            intent.putExtra("IMAGE_CONFIG_DATA", imageConfigJson.toString());
            intent.putExtra("Retry_Count", retryCount);
            intent.putExtra("Is_Auto_Capture", autoCapture? "Y" : "N");
            intent.putExtra("Response_Status_Code", responseStatusCode);
            startActivity(intent);
            finish();
    }
    /**
     * The launching intent must carry FACE_DETECTION_BUNDLE, since every setting below is read
     * from it. Static settings copied into FaceProcessor and TfLiteProcessor affect all instances.
     */
    public void readExtras() {
        appMode = (FaceProcessor.ProcessingMode) getIntent().getSerializableExtra("APP_MODE");
        faceDetectionBundle = getIntent().getBundleExtra("FACE_DETECTION_BUNDLE");

        loginId = faceDetectionBundle.getString("loginId", "");
        password = faceDetectionBundle.getString("password", "");
        applicationCode = faceDetectionBundle.getString("applicationCode", "");
        merchantId = faceDetectionBundle.getString("merchantId", "");
        productId = faceDetectionBundle.getString("productId", "");
        productName = faceDetectionBundle.getString("productName", "");
        idServerUrl = faceDetectionBundle.getString("IDServerUrl", "");
        additionalDataJson = faceDetectionBundle.getString("additionalDataJSON", "");
        offlineBackgroundCall = faceDetectionBundle.getBoolean("OFFLINE_BACKGROUND_CALL", offlineBackgroundCall);

        manualCaptureEnabled = faceDetectionBundle.getBoolean("enable_manual_capture_button", manualCaptureEnabled);
        manualCaptureTime = faceDetectionBundle.getInt("manual_capture_time", manualCaptureTime);
        manualCaptureRetryCount = faceDetectionBundle.getInt("manual_capture_retry_count", manualCaptureRetryCount);
        // Read from the intent itself, not the bundle; openPreview sends it back under the same
        // key.
        retryCount = getIntent().getIntExtra("Retry_Count", retryCount);

        showPreviewScreen = faceDetectionBundle.getBoolean("SHOW_PREVIEW_SCREEN", showPreviewScreen);
        launchFrontCamera = faceDetectionBundle.getBoolean("LAUNCH_FRONT_CAMERA", launchFrontCamera);
        backButtonColor = faceDetectionBundle.getString("BACK_BUTTON_COLOR", backButtonColor);
        backButtonAlpha = faceDetectionBundle.getFloat("BACK_BUTTON_COLOR_ALPHA", backButtonAlpha);
        outlineColor = faceDetectionBundle.getString("PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR", outlineColor);
        outlineAlpha = faceDetectionBundle.getFloat("PASSIVE_OUTSIDE_FACE_OUTLINE_COLOR_ALPHA", outlineAlpha);

        // Keys read without a default become false or 0 when absent, unlike those above, which
        // keep the field defaults.
        allowBothCamera = faceDetectionBundle.getBoolean("ALLOW_BOTH_CAMERA");
        enableCropping = faceDetectionBundle.getBoolean("ENABLE_CROPPING");
        enableDoNotCapture = faceDetectionBundle.getBoolean("ENABLE_DONOTCAPTURE");
        saturationValue = faceDetectionBundle.getInt("SATURATION_VALUE");
        uploadFaceData = faceDetectionBundle.getBoolean("UPLOAD_FACE_DATA");
        enableBgr = faceDetectionBundle.getBoolean("ENABLE_BGR");

        FaceProcessor.cropEnabled = enableCropping;
        FaceProcessor.sampleCounter = saturationValue;
        FaceProcessor.faceCaptureEnabled = uploadFaceData;
        TfLiteProcessor.channelSwap = enableBgr;
        int passiveDetectionThresholdValue = faceDetectionBundle.getInt("PASSIVE_FACEDETECTION_THRESHOLD", -1);
        // Values arrive as percentages: 85 becomes 0.85. A negative value or an absent key keeps
        // the current threshold. These thresholds are static, so that is whatever an earlier
        // launch set, not the field's initial value.
        if (passiveDetectionThresholdValue >= 0) {
            passiveThreshold = ((float) passiveDetectionThresholdValue)/100;
        }
        int spoofDetectionThresholdValue = faceDetectionBundle.getInt("SPOOF_DETECTION_THRESHOLD", -1);
        if (spoofDetectionThresholdValue >= 0) {
            spoofThreshold = ((float) spoofDetectionThresholdValue)/100;
        }

        // Resource ids arrive as decimal strings; a non-numeric value throws NumberFormatException
        // from Integer.parseInt.
        String cameraIconResIdStr = faceDetectionBundle.getString("FACE_TOGGLE_CAMERA_ICON", "");
        if (!StringUtils.isEmpty(cameraIconResIdStr)) {
            cameraIconResId = Integer.parseInt(cameraIconResIdStr);
        }

        String showCustomUiStr = faceDetectionBundle.getString("SHOW_CUSTOM_UI", "");
        if (!StringUtils.isEmpty(showCustomUiStr)) {
            // Any non-empty value other than "Y" turns the custom UI off.
            showCustomUi = showCustomUiStr.equals("Y");
        }

        String outlineImgIdStr = faceDetectionBundle.getString("FACE_OUTLINE_IMG_ID", "");
        if (!StringUtils.isEmpty(outlineImgIdStr)) {
            faceOutlineImageId = Integer.parseInt(outlineImgIdStr);
        }

        String outsideOutlineImgIdStr = faceDetectionBundle.getString("FACE_OUTSIDE_OUTLINE_IMG_ID", "");
        if (!StringUtils.isEmpty(outsideOutlineImgIdStr)) {
            faceOutsideOutlineImageId = Integer.parseInt(outsideOutlineImgIdStr);
        }

        String progressImgIdsStr = faceDetectionBundle.getString("FACE_PROGRESS_IMAGES", "");
        if (!StringUtils.isEmpty(progressImgIdsStr)) {
            // Comma-separated drawable ids in animation frame order; entries that do not parse are
            // skipped.
            String[] progressImgIds = progressImgIdsStr.split(",");
            if (progressImgIds != null && progressImgIds.length > 0) {
                for (int i = 0; i < progressImgIds.length; i++) {
                    try {
                        int imgId = Integer.parseInt(progressImgIds[i]);
                        progressImageIds.add(imgId);
                    } catch (Exception e) {

                    }
                }
            }
        }

        String progressFrmDelayStr = faceDetectionBundle.getString("FACE_PROGRESS_BAR_DELAY", "");
        if (!StringUtils.isEmpty(progressFrmDelayStr)) {
            progressFrameDelay = Integer.parseInt(progressFrmDelayStr);
        }

        String turnArrowListStr = faceDetectionBundle.getString("FACE_TURN_ARROW_LIST", "");
        if (!StringUtils.isEmpty(turnArrowListStr)) {
            String[] turnArrowList = turnArrowListStr.split(",");
            // Only a list of exactly four ids is used. The first arrow's pixel height, read
            // without decoding pixels, is scaled as dp: 48 on a density of 2.0 gives 96.
            if (turnArrowList.length == 4) {
                turnArrowFirstId = AdditionalDataBuilder.parseIntOrDefault(turnArrowList[0], -1);
                turnArrowSecondId = AdditionalDataBuilder.parseIntOrDefault(turnArrowList[1], -1);
                turnArrowThirdId = AdditionalDataBuilder.parseIntOrDefault(turnArrowList[2], -1);
                turnArrowFourthId = AdditionalDataBuilder.parseIntOrDefault(turnArrowList[3], -1);
                if (turnArrowFirstId > -1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), turnArrowFirstId, options);
                    int imgHeight = options.outHeight;
                    turnArrowSize = (int) dpToPx(getApplicationContext(), imgHeight);
                }
            }
        }

        // Uses >= where the finish methods use >, so a relaunch whose retry count already reached
        // the limit starts with manual capture ready.
        if(manualCaptureEnabled && retryCount >= manualCaptureRetryCount) {
            manualCaptureReady = true;
        }
    }

    @Override
    public void onBackPressed() {
    }


    /**
     * Leaves out empty values and always adds face_detection_method "Passive". Example: ("0.95",
     * "", "") gives {"avgLiveness":"0.95","face_detection_method":"Passive"}.
     */
    public static JSONObject buildMetaDataJson(String averageLivenessScore, String operationTime, String faceDetectionResultLabel) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!StringUtils.isEmpty(averageLivenessScore)) {
                jsonObject.put("avgLiveness", averageLivenessScore);
            }
            if (!StringUtils.isEmpty(operationTime)) {
                jsonObject.put("operationTime", operationTime);
            }
            if (!StringUtils.isEmpty(faceDetectionResultLabel)) {
                jsonObject.put("faceModel", faceDetectionResultLabel);
            }
            jsonObject.put("face_detection_method", "Passive");
        } catch (JSONException e) {
            Log.d("MetaData JSON", "getAdditionalDataJSON Exc : " + e);
        }
        return jsonObject;
    }

    /**
     * Scales the image to the screen width, works out how much of its width falls outside the
     * screen, trims that share from both sides, then stretches a white-tinted render of the oval
     * view over the result. Trace: screen 1080x2160, image 480x640, scaled 1080x1440, offset -360,
     * window left 360, 25% of 1440, so 120 px are cut per side and the crop is 240x640.
     */
    private Bitmap cropToPreview(Bitmap sourceImage) {
        PreviewSize size = scaleToScreen(screenWidth, screenHeight, sourceImage.getWidth(), sourceImage.getHeight());
        int offset = (int)((size.height - screenHeight)/2.0);
        Rect cropWindow = new Rect(-offset, 0, size.width - offset, size.height);

        Bitmap overlay = captureView(ovalView);

        Paint overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#FFFFFF"));
        overlayPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP));

        Rect sourceImageRect = new Rect(0, 0, sourceImage.getWidth(), sourceImage.getHeight());
        Rect overlayRect = new Rect(0, 0, overlay.getWidth(), overlay.getHeight());

        int left = cropWindow.left, top = cropWindow.top, right = cropWindow.right, bottom = cropWindow.bottom;
        int leftP=0, topP=0;
        leftP = Math.abs(left)*100/cropWindow.right;
        topP = Math.abs(top)*100/cropWindow.bottom;
        int faceLeft = sourceImageRect.right* leftP /100;
        int faceTop = sourceImageRect.bottom* topP /100;
        Bitmap croppedBitmap = Bitmap.createBitmap(sourceImage, faceLeft, faceTop, (sourceImageRect.right - faceLeft*2),(sourceImageRect.bottom - faceTop*2));
        Bitmap mutableBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Rect bitmapRect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(overlay, overlayRect, bitmapRect, overlayPaint);

        return mutableBitmap;
    }

    /**
     * Draws the view's background, or plain white without one, then the view, into a bitmap of the
     * view's current size; the view must already be laid out with a nonzero size.
     */
    public static Bitmap captureView(View v) {
        Bitmap screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshot);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(c);
        } else {
            c.drawColor(Color.WHITE);
        }
        v.draw(c);
        return screenshot;
    }

    /**
     * Width and height pair returned by scaleToScreen.
     */
    private class PreviewSize{
        int width, height;
        public PreviewSize(int width, int height){
            this.width = width;
            this.height = height;
        }
    }
    /**
     * Fits the image to the screen width and keeps its aspect ratio: screen width 1080 and a
     * 480x640 image give ratio 2.25 and 1080x1440, truncated to whole pixels.
     */
    private PreviewSize scaleToScreen(int screenWidth, int screenHeight,
                                      int imgWidth, int imgHeight) {

        float ratio = (float)screenWidth / imgWidth;
        int height = (int)(imgHeight*ratio);
        int width = (int)(imgWidth*ratio);
        return new PreviewSize(width, height);
    }

    /**
     * Returns false on the first permission not granted; a null context, a null array or an empty
     * list gives true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a new AnimationDrawable from the progress ids, each shown for progressFrameDelay ms,
     * and puts it in the outline view. Callers stop the previous one first; with no ids this does
     * nothing.
     */
    private void startProgressAnimation(){
        if(!progressImageIds.isEmpty()) {
            progressAnimation = new AnimationDrawable();
            for (Integer progressImgId : progressImageIds) {
                Drawable drawable = getResources().getDrawable(progressImgId);
                progressAnimation.addFrame(drawable, progressFrameDelay);
            }
            faceOutlineView.setImageDrawable(progressAnimation);

            progressAnimation.start();
        }
    }

    /**
     * Stops the current animation if one was built; the drawable remains set on the outline view.
     */
    private void stopProgressAnimation() {
        if(null != progressAnimation) {
            progressAnimation.stop();
        }
    }

    /**
     * Multiplies by the display density: 48 dp at density 2.0 is 96 px.
     */
    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Logs once a second; at the end it reports a timeout only if no face was ever found. It is
     * not started at all with ENABLE_DONOTCAPTURE.
     */
    private void startInitTimer(int time){
        if(!enableDoNotCapture) {
            initTimer = new CountDownTimer(time * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("PassiveFaceDetection", "Timer:: init seconds remaining: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    Log.d("PassiveFaceDetection", "Timer:: init done!");
                    if (!faceDetected) {
                        finishTimeout();
                    }
                }
            }.start();
        }
    }

    /**
     * Called when the first face is found and in onPause; safe to call before any timer has been
     * started.
     */
    private void cancelInitTimer() {
        if(initTimer != null){
            initTimer.cancel();
        }
    }
    /**
     * Reports a timeout at the end unless sendResponse or onPause cancels it first; it is not
     * started with ENABLE_DONOTCAPTURE.
     */
    private void startProcessingTimer(int time){
        if(!enableDoNotCapture) {
            processingTimer = new CountDownTimer(time * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.d("PassiveFaceDetection", "Timer:: face processing seconds remaining: " + millisUntilFinished / 1000);
                }

                public void onFinish() {
                    Log.d("PassiveFaceDetection", "Timer:: processing done!");
                    finishTimeout();
                }
            }.start();
        }
    }

    /**
     * Also called from sendResponse, so a finished check cannot later report a timeout.
     */
    private void cancelProcessingTimer() {
        if(processingTimer != null){
            processingTimer.cancel();
        }
    }

    /**
     * Blocking white dialog shown while the face model downloads; it cannot be cancelled, so the
     * wait ends only when resumeAfterModelDownload dismisses it or the activity pauses.
     */
    private void showModelDownloadDialog() {
        loadingDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        loadingDialog.setMessage(downloadingMessage);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Posted to the UI thread because it is also reached from frame callbacks; failures while
     * dismissing are ignored.
     */
    private void dismissLoadingDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if(loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                }catch(Exception e){

                }
            }
        });

    }

    /**
     * Acts only once: the flag is cleared before restarting, so the re-entered onResume sees the
     * model as ready and starts the init timer instead of showing the dialog again.
     */
    private void resumeAfterModelDownload() {
        if(modelDownloading) {
            modelDownloading = false;
            dismissLoadingDialog();
            // onResume builds the camera and analyzer again with the downloaded model, so the
            // first ones are stopped as onPause stops them.
            onPause();
            onResume();
        }
    }
    /**
     * Each message comes from the SDK's label for that key when the label is non-empty, and
     * otherwise from the app's string resource.
     */
    private void loadLabels() {
        tooMuchLightMessage = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_much_ligth_error") : getString(R.string.fd_too_much_ligth_error);
        lookStraightMessage = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fd_look_straight_msg")) ? ImageProcessingSDK.getLabelForKey("fd_look_straight_msg") :  getString(R.string.fd_look_straight_msg);
        downloadingMessage = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fd_face_model_downloading")) ? ImageProcessingSDK.getLabelForKey("fd_face_model_downloading") : getString(R.string.fd_face_model_downloading);
        frameFaceInsideMessage = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fd_frame_face_inside")) ? ImageProcessingSDK.getLabelForKey("fd_frame_face_inside") : getString(R.string.fd_frame_face_inside);
        tooDarkMessage = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fd_too_dark_error")) ? ImageProcessingSDK.getLabelForKey("fd_too_dark_error") : getString(R.string.fd_too_dark_error);
    }
}
