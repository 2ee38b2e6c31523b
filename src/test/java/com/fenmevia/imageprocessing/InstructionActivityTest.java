/*
 * Robolectric tests of the instruction screen. The screen reads an INSTRUCTION_BUNDLE extra and
 * chooses its text, images and alphas from INSTRUCTION_TYPE and other keys. On Continue it
 * finishes and starts a capture screen chosen by type, orientation, retry type and face flags.
 * Each test builds a bundle, opens the activity with it, then checks the views or the next intent
 * recorded by the shadow. Labels set on ImageProcessingSDK are cleared after each test so that one
 * test's text can't leak into the next.
 */
package com.fenmevia.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.facedetection.FaceDetectionOpenCVFotoapparat;
import com.fenmevia.facedetection.mlkit.FaceContourDetectionActivity;
import com.fenmevia.fourFingCapture.FingerDetectionModelActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCaptureLandscapeActivity;
import com.fenmevia.imageprocessing.slantimagecapture.SlantedIdCapturePortraitActivity;
import com.fenmevia.passivefacedetection.FaceProcessor;
import com.fenmevia.passivefacedetection.PassiveFaceDetectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    /**
     * Sets only the type; each test adds further keys to steer the screen to the branch it checks.
     */
    private static Bundle bundle(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("INSTRUCTION_TYPE", type);
        return bundle;
    }

    /**
     * setup() drives the activity through create, start and resume, so views are laid out and any
     * immediate finish has already happened.
     */
    private static InstructionActivity open(Bundle bundle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionActivity.class)
                .putExtra("INSTRUCTION_BUNDLE", bundle);
        return Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
    }

    /** Taps Continue and returns the capture screen the instructions start. */
    private static Intent continueFrom(InstructionActivity activity) {
        // Continue must finish the instruction screen. getNextStartedActivity then returns the
        // intent it launched, or null if none.
        activity.findViewById(R.id.continue_btn).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @After
    public void forgetLabels() {
        // An empty map replaces whatever labels a test installed.
        ImageProcessingSDK.setLabels(new HashMap<String, String>());
    }

    @Test
    public void theIdInstructionsStartTheIdScreenForTheOrientationAndRetryType() {
        // With no PORTRAIT_MODE and no retry type, the landscape skip-processing screen starts. It
        // receives a bundle under SKIP_IMAGE_PROCESSING_BUNDLE that keeps the instruction type.
        Intent landscape = continueFrom(open(bundle("ID_INSTRUCTION")));
        assertEquals(SkipImageProcessingFotoapparat.class.getName(), landscape.getComponent().getClassName());
        assertEquals("ID_INSTRUCTION", landscape.getBundleExtra("SKIP_IMAGE_PROCESSING_BUNDLE").getString("INSTRUCTION_TYPE"));

        Bundle portrait = bundle("ID_INSTRUCTION");
        portrait.putBoolean(ExtraKeys.PORTRAIT_MODE, true);
        assertEquals(SkipImageProcessingPortraitActivity.class.getName(), continueFrom(open(portrait)).getComponent().getClassName());

        // Retry type SLANT_IMAGE_ACTIVITY switches to slanted capture, which again splits on
        // PORTRAIT_MODE. The same bundle is reopened after the flag is added.
        Bundle slant = bundle("ID_INSTRUCTION");
        slant.putString("RETRY_ACTIVITY_TYPE", "SLANT_IMAGE_ACTIVITY");
        assertEquals(SlantedIdCaptureLandscapeActivity.class.getName(), continueFrom(open(slant)).getComponent().getClassName());
        slant.putBoolean(ExtraKeys.PORTRAIT_MODE, true);
        assertEquals(SlantedIdCapturePortraitActivity.class.getName(), continueFrom(open(slant)).getComponent().getClassName());
    }

    @Test
    public void theFaceInstructionsShowTheGifAndStartTheFaceScreenOfTheirKind() {
        // There are three face branches. The passive flag with NEW_FD_ACTIVITY gives the passive
        // liveness screen in LivenessPrediction mode. NEW_FD_ACTIVITY alone gives the contour
        // screen without APP_MODE. Neither key gives the OpenCV screen.
        Bundle passive = bundle("FACE_INSTRUCTION");
        passive.putBoolean("PASSIVE_FACE_DETECTION", true);
        passive.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
        InstructionActivity activity = open(passive);
        // The passive branch shows the instruction image and the passive instruction text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.instruction_image).getVisibility());
        assertEquals(activity.getString(R.string.passive_face_detection_instruction),
                ((TextView) activity.findViewById(R.id.instruction_text)).getText().toString());
        Intent face = continueFrom(activity);
        assertEquals(PassiveFaceDetectionActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(FaceProcessor.ProcessingMode.LivenessPrediction, face.getSerializableExtra("APP_MODE"));
        // The face bundle reaches the capture screen under FACE_DETECTION_BUNDLE with its passive
        // flag intact.
        assertTrue(face.getBundleExtra("FACE_DETECTION_BUNDLE").getBoolean("PASSIVE_FACE_DETECTION"));

        Bundle active = bundle("FACE_INSTRUCTION");
        active.putString("RETRY_ACTIVITY_TYPE", "NEW_FD_ACTIVITY");
        Intent contour = continueFrom(open(active));
        assertEquals(FaceContourDetectionActivity.class.getName(), contour.getComponent().getClassName());
        assertNull(contour.getSerializableExtra("APP_MODE"));

        assertEquals(FaceDetectionOpenCVFotoapparat.class.getName(), continueFrom(open(bundle("FACE_INSTRUCTION"))).getComponent().getClassName());
    }

    @Test
    public void theFingerprintInstructionsCycleTheirFramesAndStartTheChosenHand() {
        InstructionActivity activity = open(bundle("FP_INSTRUCTION"));
        ImageView frames = activity.findViewById(R.id.instruction_image_iv);
        // Frames 0 to 7 and then 0 again: the picture changes every 500 ms and wraps after the
        // last frame. The ninth check comes after 8 × 500 = 4000 ms.
        int[] expected = {R.drawable.fp_instruction_0, R.drawable.fp_instruction_1, R.drawable.fp_instruction_2,
                R.drawable.fp_instruction_3, R.drawable.fp_instruction_4, R.drawable.fp_instruction_5,
                R.drawable.fp_instruction_6, R.drawable.fp_instruction_7, R.drawable.fp_instruction_0};
        for (int frame : expected) {
            assertEquals(frame, shadowOf(frames.getDrawable()).getCreatedFromResId());
            // idleFor advances the looper's clock and runs the frame timer, which is posted with a
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        // The fingerprint screen has a left-hand button; it starts the finger model capture with
        // captureLeftHand set to true.
        activity.findViewById(R.id.continue_btn_4f_lefthand).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(FingerDetectionModelActivity.class.getName(), capture.getComponent().getClassName());
        assertTrue(capture.getBundleExtra("FINGER_CAPTURE_BUNDLE").getBoolean("captureLeftHand"));
    }

    @Test
    public void theConfiguredAlphasKeepTheirRange() {
        Bundle id = bundle("ID_INSTRUCTION");
        id.putFloat("ID_OUTSIDE_OUTLINE_ALPHA", 0.5f);
        id.putFloat("INST_BTN_ALPHA", 0.4f);
        id.putFloat("INST_BTN_TXT_ALPHA", 0.6f);
        InstructionActivity activity = open(id);
        assertEquals(0.5f, activity.findViewById(R.id.instruction_container).getAlpha(), 0.001f);
        Button button = activity.findViewById(R.id.continue_btn);
        assertEquals(0.4f, button.getAlpha(), 0.001f);
        assertEquals(153, Color.alpha(button.getCurrentTextColor()));

        // For face instructions, the container alpha comes from
        // INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA rather than ID_OUTSIDE_OUTLINE_ALPHA.
        Bundle face = bundle("FACE_INSTRUCTION");
        face.putFloat("INSTRUCTION_PREVIEW_BACKGROUND_COLOR_ALPHA", 0.3f);
        assertEquals(0.3f, open(face).findViewById(R.id.instruction_container).getAlpha(), 0.001f);
    }

    @Test
    public void anUnknownTypeFinishesAtOnce() {
        // A type the screen doesn't handle finishes during setup and starts nothing.
        InstructionActivity activity = open(bundle("PALM_INSTRUCTION"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLabelFromTheSdkReplacesTheTextResource() {
        // A label stored under id_capture_instruction takes the place of the ID instruction text
        // from resources.
        ImageProcessingSDK.setLabels(Collections.singletonMap("id_capture_instruction", "Hold the card flat"));
        InstructionActivity activity = open(bundle("ID_INSTRUCTION"));
        assertEquals("Hold the card flat", ((TextView) activity.findViewById(R.id.instruction_text)).getText().toString());
    }
}
