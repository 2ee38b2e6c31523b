/*
 * Shows one instruction screen before an ID, face or four-finger capture, then hands control to
 * the matching capture activity. onCreate reads styling and the instruction type from the intent's
 * INSTRUCTION_BUNDLE and loads the localized labels. setupViews then styles the views, queues the
 * step for that type and shows it at once through advance. The next tap on the continue button or
 * on a hand image calls advance again, which finds the queue empty, starts the capture activity
 * with the same bundle and finishes. For finger instructions a Handler loop swaps eight image
 * frames every 500 ms until onDestroy clears it.
 */
package com.fenmevia.imageprocessing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.fenmevia.common.AppLog;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.facedetection.GifDecoderView;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.common.ConfigState;
import com.fenmevia.common.LocaleSetup;
import com.fenmevia.common.TypefaceUtils;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds the state that setup, the click listeners and the frame loop share. Colour fields hold hex
 * digits without a leading '#'; setupViews adds the '#' before parsing.
 */
public class InstructionActivity extends Activity {
    /**
     * Carries the styling input and also the data for the capture activity. The hand images write
     * captureLeftHand into it, and advance forwards this same object as an extra.
     */
    private Bundle instructionBundle;
    private String instructionType;
    /**
     * In-field defaults stay in effect when the bundle lacks the matching key, because each read
     * in onCreate passes the current field value as its fallback.
     */
    private String outsideOutlineColor = "487D95";
    private String previewBackgroundColor = "487D95";
    private float outsideOutlineAlpha = 1.0f;
    private float previewBackgroundAlpha = 1.0f;
    private boolean portrait;
    /**
     * Queue of screens to show. advance displays and removes the head, and launches capture once
     * the queue is empty.
     */
    private ArrayList<InstructionStep> steps = new ArrayList<>();
    private RelativeLayout container;
    private Button continueButton;
    private LinearLayout fingerContinueLayout;
    private ImageView leftHandImage;
    private ImageView rightHandImage;
    private GifDecoderView instructionGif;

    /**
     * Eight finger-animation frames. They are filled only for FP_INSTRUCTION and shown in turn by
     * showNextFingerFrame.
     */
    private Drawable frame0;
    private Drawable frame1;
    private Drawable frame2;
    private Drawable frame3;
    private Drawable frame4;
    private Drawable frame5;
    private Drawable frame6;
    private Drawable frame7;
    private Activity activity;
    private String textLabelColor = "FFFFFF";
    private String instButtonColor = "FFFFFF";
    /**
     * This default never takes effect. onCreate falls back to the already-read outline colour when
     * INST_BTN_TXT_COLOR is absent.
     */
    private String instButtonTextColor = "487D95";
    /**
     * Empty keeps the layout's text size. Otherwise the value is parsed as a float and applied in
     * the default scaled-pixel unit of TextView.setTextSize.
     */
    private String textLabelSize = "";
    private float textLabelAlpha = 1.0f;

    private float instButtonAlpha = 1.0f;
    private float instButtonTextAlpha = 1.0f;
    /**
     * 0, which Bundle.getInt returns for a missing key, selects the built-in drawable for the
     * instruction type.
     */
    private int imageResId;
    private int imageResId2;
    private String typefaceType = "DEFAULT";
    private int typefaceStyle = Typeface.NORMAL;
    private TextView instructionText;
    /**
     * Index, 0 to 7, of the frame the next showNextFingerFrame call will display.
     */
    private int animationFrame = 0;
    private ImageView instructionImageView;
    /**
     * Created only for FP_INSTRUCTION, so it stays null for the other types.
     */
    private Handler handler;

    /**
     * Selects the passive label, the passive gif asset and, on the new face path, the passive
     * detection activity.
     */
    private boolean passiveFaceDetection;

    private String idCaptureText;
    private String faceDetectionText;
    private String fpCaptureText;
    private String keepStraightText;
    private String passiveFaceText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated and before loadLabels reads string resources.
        LocaleSetup.setLocale(this.getBaseContext(), ImageProcessingSDK.getLanguage());
        setContentView(R.layout.instruction_layout);
        // The caller must supply this extra, since every read below goes through it.
        instructionBundle = getIntent().getBundleExtra("INSTRUCTION_BUNDLE");
        activity = this;
        imageResId = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID");
        imageResId2 = instructionBundle.getInt("INSTRUCTION_IMAGE_RES_ID_2");
        instructionType = instructionBundle.getString("INSTRUCTION_TYPE");
        outsideOutlineColor = instructionBundle.getString("ID_OUTSIDE_OUTLINE_COLOR", outsideOutlineColor);
        outsideOutlineAlpha = instructionBundle.getFloat("ID_OUTSIDE_OUTLINE_ALPHA", outsideOutlineAlpha);
        previewBackgroundColor = instructionBundle.getString("INSTRUCTION_PREVIEW_BACKGROUND_COLOR", previewBackgroundColor);
        previewBackgroundAlpha = instructionBundle.getFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", previewBackgroundAlpha);
        portrait = instructionBundle.getBoolean(ExtraKeys.PORTRAIT_MODE);
        textLabelColor = instructionBundle.getString("TEXT_LABEL_COLOR", textLabelColor);
        textLabelAlpha = instructionBundle.getFloat("TEXT_LABEL_ALPHA", textLabelAlpha);

        instButtonColor = instructionBundle.getString("INST_BTN_COLOR", instButtonColor);
        instButtonAlpha = instructionBundle.getFloat("INST_BTN_ALPHA", instButtonAlpha);
        // Falls back to the outline colour, not to instButtonTextColor's own default, so by
        // default the button text matches the screen background.
        instButtonTextColor = instructionBundle.getString("INST_BTN_TXT_COLOR", outsideOutlineColor);
        instButtonTextAlpha = instructionBundle.getFloat("INST_BTN_TXT_ALPHA", instButtonTextAlpha);

        typefaceType = instructionBundle.getString("TYPEFACE_TYPE", typefaceType);
        typefaceStyle = instructionBundle.getInt("TYPEFACE_STYLE", typefaceStyle);
        textLabelSize = instructionBundle.getString("TEXT_LABEL_SIZE", textLabelSize);

        passiveFaceDetection = instructionBundle.getBoolean("PASSIVE_FACE_DETECTION");

        // Must run before setupViews, which builds the instruction steps from these texts.
        loadLabels();
        setupViews();
    }

    private void setupViews() {
        container = findViewById(R.id.instruction_container);
        instructionGif = findViewById(R.id.instruction_image);
        instructionImageView = findViewById(R.id.instruction_image_iv);
        instructionText = findViewById(R.id.instruction_text);
        continueButton = findViewById(R.id.continue_btn);
        fingerContinueLayout = findViewById(R.id.continue_btn_4f);
        leftHandImage = findViewById(R.id.continue_btn_4f_lefthand);
        rightHandImage = findViewById(R.id.continue_btn_4f_righthand);

        // Stays 0, a fully transparent colour, when the hex is empty or Color.parseColor rejects
        // it. For example, "FFFFFF" becomes "#FFFFFF", which parses to opaque white 0xFFFFFFFF;
        // eight digits would carry their own alpha.
        int instructionTextColor = 0;
        try {
            if (!StringUtils.isEmpty(textLabelColor)) {
                instructionTextColor = Color.parseColor("#" + textLabelColor);
            }
        } catch (Exception ex) {
            AppLog.log("INSTRUCTION", "Unable to parse text_label_color " + ex);
        }

       Typeface finalTypeface =  TypefaceUtils.getTypeface(typefaceType);

        instructionText.setTextColor(instructionTextColor);
        instructionText.setAlpha(textLabelAlpha);
        instructionText.setTypeface(finalTypeface, typefaceStyle);
        if (!StringUtils.isEmpty(textLabelSize)) {
            instructionText.setTextSize(Float.valueOf(textLabelSize));
        }

        // Same parse-or-zero pattern as the text colour, so a bad INST_BTN_COLOR leaves the tint
        // transparent.
        int buttonColorInt = 0;
        try {
            if (!StringUtils.isEmpty(instButtonColor)) {
                buttonColorInt = Color.parseColor("#" + instButtonColor);
            }
        } catch (Exception ex) {
            AppLog.log("INSTRUCTION", "Unable to parse inst_btn_color " + ex);
        }

        int buttonTextColorInt = 0;
        try {
            if (!StringUtils.isEmpty(instButtonTextColor)) {
                buttonTextColorInt = Color.parseColor("#" + instButtonTextColor);
            }
        } catch (Exception ex) {
            AppLog.log("INSTRUCTION", "Unable to parse inst_btn_txt_color " + ex);
        }

        // One drawable instance is tinted with SRC_ATOP by the button colour and set as background
        // on the continue button and both hand images, so any later change to it shows on all
        // three.
        Drawable drawable = getResources().getDrawable(R.drawable.round_shape_btn);
        drawable.setColorFilter(buttonColorInt, PorterDuff.Mode.SRC_ATOP);
        continueButton.setBackground(drawable);
        continueButton.setAlpha(instButtonAlpha);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advance();
            }
        });

        leftHandImage.setBackground(drawable);
        leftHandImage.setAlpha(instButtonAlpha);
        leftHandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice travels to the finger capture activity inside the forwarded bundle.
                // This line runs before advance so the flag is already set when the intent is
                // built.
                instructionBundle.putBoolean("captureLeftHand", true);
                advance();
            }
        });

        rightHandImage.setBackground(drawable);
        rightHandImage.setAlpha(instButtonAlpha);
        rightHandImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionBundle.putBoolean("captureLeftHand", false);
                advance();
            }
        });

        int outsideOutlineColorInt = 0;
        try {
            if (!StringUtils.isEmpty(outsideOutlineColor)) {
                outsideOutlineColorInt = Color.parseColor("#" + outsideOutlineColor);
            }
        } catch (Exception ex) {
            AppLog.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + ex);
        }

        // Used only by FACE_INSTRUCTION; ID and FP screens take the outline colour instead.
        int previewBgColorInt = 0;
        try {
            if (!StringUtils.isEmpty(previewBackgroundColor)) {
                previewBgColorInt = Color.parseColor("#" + previewBackgroundColor);
            }
        } catch (Exception ex) {
            AppLog.log("INSTRUCTION", "Unable to parse id_outside_outline_color " + ex);
        }
        // ID and FP screens use the outline colour and alpha for the container, and face screens
        // use the preview background. A type outside these three leaves the layout's own styling.
        if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
            container.setBackgroundColor(outsideOutlineColorInt);
            container.setAlpha(outsideOutlineAlpha);
            continueButton.setVisibility(View.VISIBLE);
            fingerContinueLayout.setVisibility(View.GONE);
        } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
            container.setBackgroundColor(previewBgColorInt);
            container.setAlpha(previewBackgroundAlpha);
            continueButton.setVisibility(View.VISIBLE);
            fingerContinueLayout.setVisibility(View.GONE);

        } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
            container.setBackgroundColor(outsideOutlineColorInt);
            container.setAlpha(outsideOutlineAlpha);
            continueButton.setVisibility(View.GONE);
            fingerContinueLayout.setVisibility(View.VISIBLE);
            // Finger frames are drawn in the plain image view, so the gif view is hidden for this
            // type.
            instructionImageView.setVisibility(View.VISIBLE);
            instructionGif.setVisibility(View.GONE);
        }


        // The text alpha goes into the text colour; the button keeps its INST_BTN_ALPHA.
        continueButton.setTextColor(ColorUtils.setAlphaComponent(buttonTextColorInt, (int) (instButtonTextAlpha * 255)));
        continueButton.setTypeface(finalTypeface, typefaceStyle);

        // Each known type queues exactly one step. A caller image ID greater than 0 replaces the
        // built-in drawable.
        if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
            if(imageResId > 0) {
                steps.add(new InstructionStep(imageResId, idCaptureText));
            } else {
                steps.add(new InstructionStep(R.drawable.id_capture_instruction, idCaptureText));
            }
        } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {
            // For example, a missing INSTRUCTION_IMAGE_RES_ID gives 0, so
            // face_detection_instruction is used. The text depends on whether passive detection is
            // on.
            int faceImageResId = imageResId > 0 ? imageResId : R.drawable.face_detection_instruction;
            if (passiveFaceDetection) {
                steps.add(new InstructionStep(faceImageResId, passiveFaceText));
            } else {
                steps.add(new InstructionStep(faceImageResId, faceDetectionText));
            }
            // Opens a gif stream on the same view that advance sets the step image on.
            loadGif();
        } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {
            if(imageResId > 0) {
                steps.add(new InstructionStep(imageResId, fpCaptureText));
            } else {
                steps.add(new InstructionStep(R.drawable.fp_instruction_0, fpCaptureText));
            }

            // Devices whose AdditionalDataBuilder value is below 2000 get each frame passed
            // through ConfigState.adjustDrawable. Other devices use the resources unchanged.
            if (AdditionalDataBuilder.getDeviceValue()<2000) {
                frame0 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_0));
                frame1 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_1));
                frame2 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_2));
                frame3 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_3));
                frame4 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_4));
                frame5 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_5));
                frame6 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_6));
                frame7 = ConfigState.adjustDrawable(InstructionActivity.this,ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_7));
            }else {
                frame0 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_0);
                frame1 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_1);
                frame2 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_2);
                frame3 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_3);
                frame4 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_4);
                frame5 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_5);
                frame6 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_6);
                frame7 = ContextCompat.getDrawable(InstructionActivity.this, R.drawable.fp_instruction_7);
            }

            // Cycle through the finger instruction frames every 500 ms
            handler = new Handler();

            // Reposts itself after every frame, so it keeps running until its callbacks are
            // removed from the handler.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showNextFingerFrame();
                    handler.postDelayed(this, 500);
                }
            };

            // A delay of 0 shows frame 0 on the next main-loop pass instead of waiting 500 ms.
            handler.postDelayed(runnable, 0);

        }
        // Shows the queued step at once and empties the queue, so the first user tap launches
        // capture. For an unrecognised type the queue is already empty, and this call only
        // finishes the activity.
        advance();
    }

    /**
     * Picks the passive or active gif from assets. If the asset cannot be opened, the stack trace
     * is printed and a null stream is still handed to setGifStream.
     */
    private void loadGif() {
        InputStream inputStream = null;
        try {

            if (passiveFaceDetection) {
                inputStream = getAssets().open("passive_fd_instruction.gif");
            } else {
                inputStream = getAssets().open("active_fd_instruction.gif");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        this.instructionGif.setGifStream(inputStream);

    }

    /**
     * Each label prefers a non-empty override from ImageProcessingSDK.getLabelForKey and otherwise
     * uses the bundled string resource. The override is looked up twice: once for the test and
     * once for the value.
     */
    private void loadLabels() {
        idCaptureText = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("id_capture_instruction")) ? ImageProcessingSDK.getLabelForKey("id_capture_instruction") : getString(R.string.id_capture_instruction);
        faceDetectionText = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("face_detection_instruction")) ? ImageProcessingSDK.getLabelForKey("face_detection_instruction") : getString(R.string.face_detection_instruction);
        passiveFaceText = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction")) ? ImageProcessingSDK.getLabelForKey("passive_face_detection_instruction") : getString(R.string.passive_face_detection_instruction);
        keepStraightText = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight")) ? ImageProcessingSDK.getLabelForKey("face_detection_keep_mobile_straight") : getString(R.string.face_detection_keep_mobile_straight);
        fpCaptureText = !StringUtils.isEmpty(ImageProcessingSDK.getLabelForKey("fp_capture_instruction")) ? ImageProcessingSDK.getLabelForKey("fp_capture_instruction") : getString(R.string.fp_capture_instruction);
    }

    /**
     * Empty and without a call to super, so Back does not close this screen; it is left only
     * through advance.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Called once from setupViews and then by each button tap. With steps left it shows and
     * removes the first one; with none left it routes to a capture activity by instruction type
     * and finishes.
     */
    private void advance() {
        if (steps.isEmpty()) {
            if (instructionType.equalsIgnoreCase("ID_INSTRUCTION")) {
                // The "" default keeps equalsIgnoreCase from running on null. Any value other than
                // SLANT_IMAGE_ACTIVITY picks the skip-image-processing activities.
                String retryType = instructionBundle.getString("RETRY_ACTIVITY_TYPE", "");
                if (retryType.equalsIgnoreCase("SLANT_IMAGE_ACTIVITY")) {
                    Intent intent;
                    if (portrait) {
                        intent = new Intent(activity, SlantedIdCapturePortraitActivity.class);
                    } else {
                        intent = new Intent(activity, SlantedIdCaptureLandscapeActivity.class);
                    }
                    // Forwards the same bundle, including the styling keys read in onCreate.
                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                } else {
                    Intent intent;
                    if (portrait) {
                        intent = new Intent(activity, SkipImageProcessingPortraitActivity.class);
                    } else {
                        intent = new Intent(activity, SkipImageProcessingFotoapparat.class);
                    }
                    intent.putExtra("SKIP_IMAGE_PROCESSING_BUNDLE", instructionBundle);
                    activity.startActivity(intent);
                }
            } else if (instructionType.equalsIgnoreCase("FACE_INSTRUCTION")) {

                Intent intent = null;
                String retryType = instructionBundle.getString("RETRY_ACTIVITY_TYPE");
                // A missing or empty retry type, or any value other than NEW_FD_ACTIVITY, falls
                // through to the OpenCV face detection activity.
                if (!StringUtils.isEmpty(retryType) && retryType.equals("NEW_FD_ACTIVITY")) {

                    if (passiveFaceDetection) {
                        intent = new Intent(activity, PassiveFaceDetectionActivity.class);
                        // Passive detection is started in liveness-prediction mode.
                        intent.putExtra("APP_MODE", FaceProcessor.ProcessingMode.LivenessPrediction);
                    } else {
                        intent = new Intent(activity, FaceContourDetectionActivity.class);
                    }

                } else {
                    intent = new Intent(activity, FaceDetectionOpenCVFotoapparat.class);
                }
                intent.putExtra("FACE_DETECTION_BUNDLE", instructionBundle);
                activity.startActivity(intent);
            } else if (instructionType.equalsIgnoreCase("FP_INSTRUCTION")) {

                // The forwarded bundle carries the captureLeftHand flag set by the hand image that
                // was tapped.
                Intent intent = new Intent(activity, FingerDetectionModelActivity.class);
                intent.putExtra("FINGER_CAPTURE_BUNDLE", instructionBundle);
                activity.startActivity(intent);
            }
            // Removes this screen from the back stack, so leaving the capture activity does not
            // return here.
            finish();

        } else {
            // The step image goes into the gif view through setImageResource, and its text
            // replaces the label.
            InstructionStep step = steps.get(0);
            instructionGif.setImageResource(step.imageResId);
            instructionText.setText(step.text);
            steps.remove(0);
        }
    }


    /**
     * Cycles 0 through 7 and wraps, so at 500 ms per call the full animation repeats every 4
     * seconds.
     */
    private void showNextFingerFrame(){
        switch (animationFrame) {
            case 0:
                instructionImageView.setImageDrawable(frame0);
                animationFrame++;
                break;
            case 1:
                instructionImageView.setImageDrawable(frame1);
                animationFrame++;
                break;
            case 2:
                instructionImageView.setImageDrawable(frame2);
                animationFrame++;
                break;
            case 3:
                instructionImageView.setImageDrawable(frame3);
                animationFrame++;
                break;
            case 4:
                instructionImageView.setImageDrawable(frame4);
                animationFrame++;
                break;
            case 5:
                instructionImageView.setImageDrawable(frame5);
                animationFrame++;
                break;
            case 6:
                instructionImageView.setImageDrawable(frame6);
                animationFrame++;
                break;
            case 7:
                instructionImageView.setImageDrawable(frame7);
                // Frame 7 resets the index, so the next call shows frame 0 again.
                animationFrame=0;
                break;
        }
    }



    @Override
    protected void onDestroy() {
        // Null unless the finger animation was started. Removing all callbacks stops the
        // self-reposting runnable from running after the activity is gone.
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Pairs a drawable resource ID with the text to show beside it on one instruction screen.
     */
    class InstructionStep {
        int imageResId;
        String text;

        public InstructionStep(int imageResId, String text) {
            this.imageResId = imageResId;
            this.text = text;
        }
    }
}
