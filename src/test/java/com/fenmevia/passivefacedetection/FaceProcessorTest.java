/*
 * Robolectric tests of the passive face-liveness parts. They cover the FaceProcessor state
 * sequence under repeated frames, the average it reports over stored samples, TfLiteProcessor
 * scoring of image files, and FaceFrameAnalyzer's brightness, darkness and pose checks. Images are
 * FaceScenes scenes, a coloured ellipse on a plain background, and faces come from running the
 * Firebase face detector on them. The processor runs in DataCollection mode with a listener that
 * keeps only the last average, and its threads are stopped after each test.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.fenmevia.client.RecordingListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceProcessorTest {

    private FaceProcessor processor;
    /**
     * Written by the result listener; only the average passed to onResult is kept.
     */
    private float lastAverage;

    @Before
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is started on the same activity before the processor is built from it.
        RecordingListener.startSdk(activity);
        processor = new FaceProcessor(activity, FaceProcessor.ProcessingMode.DataCollection, "", "", new FaceProcessor.ResultListener() {
            @Override
            public void onResult(float score, float scoreAvg, String faceFilePath, Rect faceRect) {
                lastAverage = scoreAvg;
            }

            @Override
            public void onProcessingStopped() {
            }
        });
    }

    @After
    public void stop() throws InterruptedException {
        // Stops the processor's worker threads so they don't outlive the test; the call may wait,
        // hence InterruptedException.
        processor.stopThreads();
    }

    private static FirebaseVisionImage image(int background, int face) {
        return FirebaseVisionImage.fromBitmap(FaceScenes.scene(background, face));
    }

    private static List<FirebaseVisionFace> faces(FirebaseVisionImage image) {
        // Reads the detection task's result directly rather than attaching a completion listener.
        return FirebaseVision.getInstance().getVisionFaceDetector(new FirebaseVisionFaceDetectorOptions.Builder().build())
                .detectInImage(image).getResult();
    }

    @Test
    public void theOvalStatesFollowEachOtherAsTheFaceStaysInside() {
        FirebaseVisionImage image = image(Color.rgb(250, 210, 190), Color.rgb(235, 160, 130));
        List<FirebaseVisionFace> faces = faces(image);
        FaceFrameAnalyzer analyzer = new FaceFrameAnalyzer();
        analyzer.computeImageMetrics(image, 250);
        List<Class<?>> states = new ArrayList<>();
        // The same frame is fed 27 times. A state class is recorded only when it differs from the
        // last one recorded, so repeats collapse and the list shows the order of the distinct
        // states.
        for (int frame = 0; frame < 27; frame++) {
            processor.processFrame(image, faces, analyzer);
            if (states.isEmpty() || states.get(states.size() - 1) != processor.currentState.getClass()) {
                states.add(processor.currentState.getClass());
            }
        }
        assertEquals(FaceProcessor.FrameCountState.class, states.get(0));
        assertEquals(FaceProcessor.OvalCheckState.class, states.get(1));
        assertEquals(FaceProcessor.OvalCompleteState.class, states.get(2));
        assertEquals(FaceProcessor.FinishedState.class, states.get(3));
        assertEquals(FaceProcessor.StateStatus.Finished, processor.currentState.status);
    }

    @Test
    public void theAverageSkipsUnscoredSamples() {
        FirebaseVisionImage image = image(Color.WHITE, Color.BLACK);
        // The expected 0.8 equals (0.9 + 0.7) / 2. Adding the -1 sample to the mean would give a
        // lower value.
        float[] scores = {0.9f, -1f, 0.7f, 0f};
        for (float score : scores) {
            // FaceSample is an inner class, so it is created through processor.new and tagged with
            // the processor's current state.
            FaceProcessor.FaceSample sample = processor.new FaceSample(faces(image), processor.currentState);
            sample.livenessScore = score;
            processor.historyFrames.add(sample);
        }
        processor.onResultReady(3, 0.8f);
        assertEquals(0.8f, lastAverage, 0.0001f);
    }

    @Test
    public void anUnreadableImageGetsNoEarlierScore() throws Exception {
        // The classifier is built on an activity that was created but not set up, using the
        // FaceScenes model buffer.
        TfLiteProcessor detector = new TfLiteProcessor(Robolectric.buildActivity(Activity.class).get(), FaceScenes.model());
        File image = File.createTempFile("face", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            FaceScenes.scene(Color.rgb(250, 210, 190), Color.rgb(235, 160, 130)).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A readable JPEG scores above zero. A missing path returns -1 instead of throwing, so -1
        // marks an image that got no score.
        assertTrue(detector.classify(image.getPath()) > 0);
        assertEquals(-1f, detector.classify(image.getPath() + ".missing"), 0f);
    }

    @Test
    public void theAnalyzerJudgesLightDarknessAndPose() {
        FaceFrameAnalyzer analyzer = new FaceFrameAnalyzer();
        // A white background with a light grey face fails the brightness check.
        FirebaseVisionImage glaring = image(Color.WHITE, Color.rgb(200, 200, 200));
        analyzer.computeImageMetrics(glaring, 250);
        assertFalse(analyzer.brightnessOk);

        FaceFrameAnalyzer normal = new FaceFrameAnalyzer();
        // A mid-grey scene passes brightness, has a face that is not dark, and counts as frontal.
        // An empty face list is never frontal.
        FirebaseVisionImage lit = image(Color.rgb(180, 180, 180), Color.rgb(120, 100, 90));
        normal.computeImageMetrics(lit, 250);
        assertTrue(normal.brightnessOk);
        assertFalse(normal.isFaceDark(lit, faces(lit)));
        assertTrue(normal.isFrontal(faces(lit)));
        assertFalse(normal.isFrontal(new ArrayList<FirebaseVisionFace>()));

        FirebaseVisionImage dark = image(Color.rgb(180, 180, 180), Color.rgb(20, 20, 20));
        // A near-black face on the same background is judged dark even on a fresh analyzer that
        // never ran computeImageMetrics.
        assertTrue(new FaceFrameAnalyzer().isFaceDark(dark, faces(dark)));
    }
}
