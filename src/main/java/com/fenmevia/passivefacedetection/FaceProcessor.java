/*
 * Runs a face-capture session on camera frames. processFrame advances a chain of states (frame
 * counting, oval checking, oval completion, finished) and checks the largest face against an
 * on-screen ellipse. Qualifying frames are saved as a full image and a face crop, recorded as a
 * FaceSample, and submitted to one of two detection threads. Those threads call back with the
 * sample's index and a liveness score. onResultReady averages recent scores, picks a best image
 * and reports to the ResultListener. historyFrames and debugFrames are shared between the frame
 * path and the callbacks, and are guarded by synchronizing on the vectors; once the state is
 * Finished, onFinished stops both threads, writes history.json and notifies the listener.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.fenmevia.common.AppState;
import com.fenmevia.common.FileUtils;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.imageprocessing.ImageStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frames enter through processFrame, and scores come back through the DetectionCallback methods on
 * the detection threads, so the sample vectors are touched from more than one thread.
 */
public class FaceProcessor implements DetectionThread.DetectionCallback
{

    /**
     * The constructor uses the mode to pick the first state: DataCollection starts in
     * FrameCountState, and any other mode starts in DefaultOvalState, which keeps checking the
     * oval and never finishes.
     */
    public enum ProcessingMode {
        DataCollection, LivenessPrediction;
    }

    /**
     * dumpHistory writes Real, Spoof and Timeout as "real", "spoof" and "timeout"; Default
     * produces an empty label.
     */
    enum LivenessLabel {
        Real, Spoof, Timeout, Default
    }

    /**
     * One recorded frame. Its position in historyFrames or debugFrames is the index sent to a
     * detection thread and handed back in the callback, so that position must still hold this
     * sample when the score arrives.
     */
    class FaceSample {
        long timestamp = 0L;
        List<FirebaseVisionFace> faces;
        State state;
        boolean used;
        /**
         * -1 marks "not scored yet"; onResultReady only averages scores above 0, so unscored
         * samples drop out.
         */
        float livenessScore = -1f;

        public FaceSample(List<FirebaseVisionFace> faces, State state) {
            super();
            this.timestamp = System.currentTimeMillis();
            this.faces = faces;
            this.state = state;
        }

        /**
         * Mirrors horizontally by measuring x from the right edge. With width 100 and a box from
         * 20 to 60, left becomes 0.8 and right 0.4, so left exceeds right; averageRecentBox swaps
         * them back. It divides by the current frameWidth and frameHeight, not the size at capture
         * time.
         */
        public RectF getNormalizedBox() {
            Rect bb = this.faces.get(0).getBoundingBox();
            return new RectF((frameWidth - bb.left) / frameWidth, bb.top / frameHeight, (frameWidth - bb.right) / frameWidth, bb.bottom / frameHeight);
        }

        JSONObject rectToJson(Rect r) throws JSONException {
            JSONObject jr = new JSONObject();
            jr.put("left", r.left);
            jr.put("right", r.right);
            jr.put("top", r.top);
            jr.put("bottom", r.bottom);
            return jr;
        }

        JSONObject pointToJson(FirebaseVisionPoint p) throws JSONException {
            JSONObject jr = new JSONObject();
            jr.put("x", p.getX());
            jr.put("y", p.getY());
            return jr;
        }

        JSONArray pointsToJson(List<FirebaseVisionPoint> pl) throws JSONException {
            JSONArray jpl = new JSONArray();
            for (FirebaseVisionPoint p : pl)
            {
                jpl.put(pointToJson(p));
            }
            return jpl;
        }

        /**
         * The contour comes from ALL_POINTS, the same point set that updateOvalCoverage tests
         * against the ellipse.
         */
        JSONObject faceToJson(FirebaseVisionFace f) throws JSONException {
            JSONObject jf = new JSONObject();
            jf.put("headEulerAngleY", f.getHeadEulerAngleY());
            jf.put("headEulerAngleZ", f.getHeadEulerAngleZ());
            jf.put("leftEyeOpenProbability", f.getLeftEyeOpenProbability());
            jf.put("rightEyeOpenProbability", f.getRightEyeOpenProbability());
            jf.put("trackingId", f.getTrackingId());
            jf.put("smilingProbability", f.getSmilingProbability());
            jf.put("boundingBox", rectToJson(f.getBoundingBox()));
            jf.put("contour", pointsToJson(f.getContour(FirebaseVisionFaceContour.ALL_POINTS).getPoints()));
            return jf;
        }

        JSONArray facesToJson(List<FirebaseVisionFace> fs) throws JSONException {
            JSONArray jfs = new JSONArray();
            for (FirebaseVisionFace f : fs) {
                jfs.put(faceToJson(f));
            }
            return jfs;
        }

        JSONObject toJson() throws JSONException {
            JSONObject fr = new JSONObject();
            fr.put("timestamp", this.timestamp);
            fr.put("faces", facesToJson(this.faces));
            fr.put("task", stateToJson(this.state));
            fr.put("livenessPrediction", livenessScore);
            fr.put("isUsed", used ? "Y" : "N");
            return fr;
        }

        /**
         * Only OvalCheckState and its subclasses carry ellipseGoal. For the other states the
         * failed cast is swallowed, and the object holds just the status.
         */
        private JSONObject stateToJson(State s) throws JSONException {
            JSONObject js = new JSONObject();
            js.put("state", s.status);
            try {
                js.put("ellipseGoal", ((OvalCheckState) s).ellipseGoal);
            } catch (ClassCastException e) {

            }
            return js;
        }
    }

    /**
     * processFrame overwrites these from each frame's bitmap. getNormalizedBox and
     * updateOvalCoverage read them, so they describe the latest frame.
     */
    public float frameWidth = 1;
    public float frameHeight = 1;
    public boolean eyesOpen = false;
    public boolean faceValid = false;
    public boolean facesValid = false;

    /**
     * updateOvalCoverage writes these during nextState, and processFrame reads them later in the
     * same call. FrameCountState does not touch them, so they keep their previous values during
     * frame counting.
     */
    public boolean allPointsInside = false;
    public boolean ovalCoverageEnough = false;
    public double ovalArea = 0;
    public double faceBoxArea = 0;
    public double coverageRatio = 0;

    /**
     * Fraction of the frame cut from each side around the ellipse; the x radius is
     * width*(1-2*margin)/2. A margin of 0.25 on a 400-wide frame gives a radius of 100.
     * processFrame replaces it with the current oval state's ellipseGoal after each frame.
     */
    public float ovalMarginX = 0.95f;
    public float ovalMarginY = PassiveFaceDetectionActivity.faceAreaThreshold;
    public State currentState;
    public LivenessLabel livenessLabel = LivenessLabel.Default;
    public Vector<FaceSample> historyFrames = new Vector<>();
    public Vector<FaceSample> debugFrames = new Vector<>();
    /**
     * Static, so these settings are shared by every FaceProcessor instance.
     */
    public static boolean cropEnabled = false;
    public static int sampleCounter = 0;
    public static boolean faceCaptureEnabled = false;
    /**
     * Both eyes' open probabilities must exceed this before a frame is captured or eyesOpen is
     * set.
     */
    public double eyeOpenThreshold = 0.4f;
    public SessionDirectory sessionDirectory;
    /**
     * Detector A serves frames added to historyFrames, and detector B serves frames added to
     * debugFrames.
     */
    public TfLiteProcessor detectorA, detectorB;
    DetectionThread detectionThreadA, detectionThreadB;

    private Activity activity;
    ModelFileLoader faceModel;
    private ResultListener resultListener;
    public float livenessAverage;

    /**
     * Uses the downloaded model only when both a model version and a key are set and the versioned
     * file exists; otherwise it loads the bundled model with the default key. Both threads start
     * at once, so callbacks can arrive as soon as frames are submitted. Each session writes under
     * a new directory named by the current time in milliseconds.
     */
    public FaceProcessor(Activity activity, ProcessingMode mode, String faceModelFolder, String faceModelFileName, ResultListener listener) throws IOException {
        this.activity = activity;

        sessionDirectory = new SessionDirectory(new File(AppState.storageRoot + "/faceid/" + System.currentTimeMillis()));
        String downloadedModelFolder = AppState.filesRoot + "PassiveFaceTrainingModel_" + ImageStore.getModelVersion() + File.separator;
        String downloadedModelFileName =  AppState.modelFileName;
        String downloadedModelPath = downloadedModelFolder + downloadedModelFileName;

        if(!StringUtils.isEmpty(ImageStore.getModelVersion()) && !StringUtils.isEmpty(ImageStore.getModelKey()) && FileUtils.exists(downloadedModelPath))
        {
            faceModel = new ModelFileLoader(downloadedModelPath, ImageStore.getModelKey());
            ImageProcessingSDK.setIsModelDownloaded(true);
        }
        else
        {
            faceModel = new ModelFileLoader(AppState.filesRoot + AppState.modelFolder + File.separator + AppState.modelFileName, ImageStore.getDefaultModelKey());
        }

        this.resultListener = listener;

        if (mode == ProcessingMode.DataCollection) {
            currentState = new FrameCountState();
        } else {
            currentState = new DefaultOvalState();
        }

        detectorA = new TfLiteProcessor(activity, faceModel.getModelBytes());
        detectionThreadA = new DetectionThread(detectorA, this, false);
        detectionThreadA.start();

        detectorB = new TfLiteProcessor(activity, faceModel.getModelBytes());

        detectionThreadB = new DetectionThread(detectorB, this, true);
        detectionThreadB.start();
    }


    // Value of the ellipse equation for point (px, py); below 1 means inside the ellipse.
    static float computeEllipseDistance(float cx, float cy, float px, float py, float rx, float ry) {
        // For centre (0,0), point (3,0), rx 6 and ry 4, this gives 9/36 = 0.25, which is inside.
        return (float) (Math.pow(px - cx, 2) / Math.pow(rx, 2) + Math.pow(py - cy, 2) / Math.pow(ry, 2));
    }

    /**
     * Each thread is joined before the detectors close, so neither detector is closed while its
     * thread runs. If a join is interrupted, the exception leaves the detectors and the session
     * directory open.
     */
    public void stopThreads() throws InterruptedException {
        detectionThreadA.setRunning(false);
        detectionThreadA.join();

        detectionThreadB.setRunning(false);
        detectionThreadB.join();

        detectorA.close();
        detectorB.close();
        sessionDirectory.close();
    }

    /**
     * Averages the normalized boxes of the newest five history samples, or fewer if there are
     * fewer; with 8 samples it reads indices 3 to 7. Swapping l and r undoes the mirroring, so
     * width() is the mean box width as a fraction of the frame. With an empty history every
     * component is 0/0 = NaN, so a width comparison such as > 0.6 is false.
     */
    public RectF averageRecentBox() {
        synchronized (historyFrames) {
            int cnt = 0;
            float l = 0, r = 0, t = 0, btm = 0;
            int N = 5;
            int bot = historyFrames.size() - N > 0 ? historyFrames.size() - N : 0;
            int top = historyFrames.size();
            for (int i = bot; i < top; i++) {
                RectF box = historyFrames.get(i).getNormalizedBox();
                l += box.left;
                r += box.right;
                t += box.top;
                btm += box.bottom;
                cnt++;
            }
            return new RectF(r / cnt, t / cnt, l /cnt, btm /cnt);
        }
    }

    public int historySize() {
        int size;
        synchronized (historyFrames) {
            size = historyFrames.size();
        }
        return size;
    }

    enum StateStatus {
        Init, Running, Finished
    }

    /**
     * Steps in order: advance the state, run the optional debug capture, run the history capture
     * when the face sits in the oval, then copy the new ellipse goal.
     */
    public void processFrame(FirebaseVisionImage frame, List<FirebaseVisionFace> faces, FaceFrameAnalyzer faceFrameAnalyzer) {
        // processFrame does nothing once the state is Finished.
        if (currentState == null || currentState.status == StateStatus.Finished) {
            return;
        }
        // bm may be replaced by a cropped copy below and is saved as the full image. fullFrame
        // stays uncropped and is the source of face crops.
        Bitmap bm = frame.getBitmap();
        Bitmap fullFrame = frame.getBitmap();
        frameWidth = bm.getWidth();
        frameHeight = bm.getHeight();

        // Cropping needs cropEnabled and a margin under 0.15. For example, margin 0.05 on a
        // 640-wide frame removes 32 px from each side, leaving 576.
        if (cropEnabled && ovalMarginX < 0.15) {
            float x = ovalMarginX * frameWidth;
            float y = ovalMarginY * frameHeight;
            double w = frameWidth - 2.0 * x;
            double h = frameHeight - 2.0 * y;
            bm = Bitmap.createBitmap(bm, (int)x, (int)y, (int)w, (int)h);
        }

        // Picks the face with the largest bounding-box area, or null when faces is empty.
        FirebaseVisionFace f = largestFace(faces);
        // The state must advance before the oval flags are read below, because the oval states
        // recompute them for this frame inside nextState.
        currentState = currentState.nextState(f);
        facesValid = faceFrameAnalyzer.isFrontal(faces);
        if(!faceFrameAnalyzer.brightnessOk)
            faceValid = false;
        else
            faceValid = true;
        boolean isDark = faceFrameAnalyzer.isDark;

        // The debug capture does not depend on the oval. It records into debugFrames and goes to
        // thread B, and the sample's used flag records whether the face was inside the oval.
        if(faceCaptureEnabled && PassiveFaceDetectionActivity.useStoredFace && (f.getLeftEyeOpenProbability() > eyeOpenThreshold && f.getRightEyeOpenProbability() > eyeOpenThreshold) && faceValid && facesValid && !isDark)
        {
            boolean insideOval = allPointsInside && ovalCoverageEnough;

            int index;
            long timestamp;
            // index and timestamp are read under the same lock as the add, so they refer to the
            // sample just appended.
            synchronized(debugFrames) {
                debugFrames.add(new FaceSample(faces, currentState));
                index = debugFrames.size() - 1;
                timestamp = debugFrames.lastElement().timestamp;
            }
            // Files are named by the sample timestamp, which also appears in history.json, so
            // images and entries can be matched.
            File fileFaceCrop = new File(sessionDirectory.debugDirectory + "/" + timestamp +"-facecrop.jpg");
            try (FileOutputStream out = new FileOutputStream(fileFaceCrop)) {

                // Clamps left and top to 0, which shrinks width() because it is right minus left.
                // It then trims width and height to the frame: with a 480-wide frame and a box
                // from 400 to 520, the width becomes 80 instead of 120.
                Rect r = f.getBoundingBox();
                Log.d("FaceProcessor", r.left + ", " + r.top + " : " + r.width() + "x" + r.height() + " | " + fullFrame.getWidth() + "x" + fullFrame.getHeight());
                r.left = Math.max(r.left, 0);
                r.top = Math.max(r.top, 0);
                Bitmap.createBitmap(fullFrame, r.left, r.top , r.left + r.width() > fullFrame.getWidth() ? fullFrame.getWidth() - Math.max(r.left, 0) : r.width(), r.top + r.height() > fullFrame.getHeight() ? fullFrame.getHeight() - Math.max(r.top, 0) : r.height())
                        .compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException ex) {

            }
            File file;
            file = new File(sessionDirectory.debugDirectory + "/" + timestamp + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The frame is submitted only if the JPEG compress did not throw. An IOException
                // there leaves the sample unsubmitted and its used flag false.
                detectionThreadB.submitFrame(file.getPath(), index);
                debugFrames.elementAt(index).used = insideOval;
            } catch (IOException ex) {}

        }

        // These flags come from this frame's nextState. Only frames inside the oval with enough
        // coverage can enter historyFrames.
        if (allPointsInside && ovalCoverageEnough) {
            Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face INSIDE oval");

            // eyesOpen is only updated while the face is inside the oval and keeps its old value
            // otherwise.
            if (f.getLeftEyeOpenProbability() > eyeOpenThreshold && f.getRightEyeOpenProbability() > eyeOpenThreshold) {
                eyesOpen = true;

                if (faceValid && facesValid && !isDark) {
                    Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face ADDED in history");
                    int index;
                    long timestamp;
                    synchronized(historyFrames) {
                        historyFrames.add(new FaceSample(faces, currentState));
                        index = historyFrames.size() - 1;
                        timestamp = historyFrames.lastElement().timestamp;
                    }

                    // Files are saved in historyDirectory, and onResultReady rebuilds the same
                    // path from the timestamp.
                    File fileFaceCrop = new File(sessionDirectory.historyDirectory + "/" + timestamp +"-facecrop.jpg");
                    try (FileOutputStream out = new FileOutputStream(fileFaceCrop)) {

                        Rect r = f.getBoundingBox();
                        Log.d("FaceProcessor", r.left + ", " + r.top + " : " + r.width() + "x" + r.height() + " | " + fullFrame.getWidth() + "x" + fullFrame.getHeight());
                        r.left = Math.max(r.left, 0);
                        r.top = Math.max(r.top, 0);
                        Bitmap.createBitmap(fullFrame, r.left, r.top , r.left + r.width() > fullFrame.getWidth() ? fullFrame.getWidth() - Math.max(r.left, 0) : r.width(), r.top + r.height() > fullFrame.getHeight() ? fullFrame.getHeight() - Math.max(r.top, 0) : r.height())
                                .compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException ex) { }
                    File file;
                    file = new File(sessionDirectory.historyDirectory + "/" + timestamp + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        // The thread scores the file and calls back with index, which
                        // onResultReady uses to find this sample.
                        detectionThreadA.submitFrame(file.getPath(), index);
                        historyFrames.elementAt(index).used = true;
                    } catch (IOException ex) {}
                }
            } else {
                eyesOpen = false;
            }
        } else {
            Log.d("FaceProcessor", "FaceProcessor.processFaceFrame face NOT-INSIDE oval");
        }

        // Only FrameCountState reports Init, because every OvalCheckState sets Running. While
        // counting frames, the margin stays unchanged.
        if (currentState.status == StateStatus.Init) {
            return;
        }

        // Any non-Init, non-Finished state is an OvalCheckState or a subclass, so the cast holds.
        // Its goal becomes the margin for the next frame's ellipse.
        if (currentState.status != StateStatus.Finished) {
            ovalMarginX = ((OvalCheckState) currentState).ellipseGoal;
        }
    }

    /**
     * Serializes every sample plus the label, thresholds and average. It uses debugFrames and
     * debugDirectory when stored faces are in use, and historyFrames and historyDirectory
     * otherwise. Each branch holds its vector's lock for the whole write, and failures are only
     * printed.
     */
    void dumpHistory() {
        if(PassiveFaceDetectionActivity.useStoredFace)
        {
            synchronized(debugFrames) {
                Log.d("FaceProcessor", "Dumping History of len=" + debugFrames.size());
                try {
                    JSONArray jHistory = new JSONArray();
                    for (int i = 0; i < debugFrames.size(); i++) {
                        FaceSample s = debugFrames.get(i);
                        jHistory.put(s.toJson());
                    }

                    String realOrSpoof = "";
                    if(livenessLabel == LivenessLabel.Real)
                        realOrSpoof = "real";
                    if(livenessLabel == LivenessLabel.Spoof)
                        realOrSpoof = "spoof";
                    if(livenessLabel == LivenessLabel.Timeout)
                        realOrSpoof = "timeout";

                    JSONObject jFaceCaptureHistory = new JSONObject();
                    jFaceCaptureHistory.put("events", jHistory);
                    jFaceCaptureHistory.put("realOrSpoofLabel", realOrSpoof);
                    jFaceCaptureHistory.put("livenessModel", TfLiteProcessor.getLastResult());
                    jFaceCaptureHistory.put("sdkVersion", AdditionalDataBuilder.getSdkVersion(activity));
                    jFaceCaptureHistory.put("liveThreshold", "" + PassiveFaceDetectionActivity.passiveThreshold);
                    jFaceCaptureHistory.put("spoofThreshold", "" + PassiveFaceDetectionActivity.spoofThreshold);
                    // On timeout the average is left out of the JSON.
                    if(!realOrSpoof.equalsIgnoreCase("timeout"))
                        jFaceCaptureHistory.put("livelinessAverage", "" + livenessAverage);

                    // The writer is closed whether or not the write succeeds.
                    try (FileWriter json_output = new FileWriter(sessionDirectory.debugDirectory + "/history.json")) {
                        json_output.write(jFaceCaptureHistory.toString());
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            synchronized(historyFrames) {
                Log.d("FaceProcessor", "Dumping History of len=" + historyFrames.size());
                try {
                    JSONArray jHistory = new JSONArray();
                    for (int i = 0; i < historyFrames.size(); i++) {
                        FaceSample s = historyFrames.get(i);
                        jHistory.put(s.toJson());
                    }

                    String realOrSpoof = "";
                    if(livenessLabel == LivenessLabel.Real)
                        realOrSpoof = "real";
                    if(livenessLabel == LivenessLabel.Spoof)
                        realOrSpoof = "spoof";
                    if(livenessLabel == LivenessLabel.Timeout)
                        realOrSpoof = "timeout";

                    JSONObject jFaceCaptureHistory = new JSONObject();
                    jFaceCaptureHistory.put("events", jHistory);
                    jFaceCaptureHistory.put("realOrSpoofLabel", realOrSpoof);
                    jFaceCaptureHistory.put("livenessModel", TfLiteProcessor.getLastResult());
                    jFaceCaptureHistory.put("sdkVersion", AdditionalDataBuilder.getSdkVersion(activity));
                    jFaceCaptureHistory.put("liveThreshold", "" + PassiveFaceDetectionActivity.passiveThreshold);
                    jFaceCaptureHistory.put("spoofThreshold", "" + PassiveFaceDetectionActivity.spoofThreshold);
                    if(!realOrSpoof.equalsIgnoreCase("timeout"))
                        jFaceCaptureHistory.put("livelinessAverage", "" + livenessAverage);

                    // The writer is closed whether or not the write succeeds.
                    try (FileWriter json_output = new FileWriter(sessionDirectory.historyDirectory + "/history.json")) {
                        json_output.write(jFaceCaptureHistory.toString());
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * dumpHistory reads this, so it must be set before onFinished runs to appear in history.json.
     */
    public void setLabel(LivenessLabel label) {
        this.livenessLabel = label;
    }

    public void setAverageLiveness(float avgLiveliness) {
        this.livenessAverage = avgLiveliness;
    }

    /**
     * Stores the score in the history sample at index, then averages the positive scores in the
     * newest maxFrameHistory samples. When enough samples exist, it also picks the best face
     * image, and finally reports score, average, path and box to the listener.
     */
    @Override
    public void onResultReady(int index, float score) {

        Log.d("FACE_TIMING", "FACE_TIMING " + "::: onResultReady" + " score: " + score);

        try
        {
            float avg = 0.0f;
            int count = 0;
            Vector<FaceSample> vfs = new Vector<>();
            int range;
            synchronized(historyFrames) {
                historyFrames.elementAt(index).livenessScore = score;
                Log.d("FaceProcessor", "index: "+ index + " liveness:" + score);
                range = Math.min(PassiveFaceDetectionActivity.maxFrameHistory, historyFrames.size());
                // Walks from the newest sample backwards, so vfs is newest-first. With 12 samples
                // and maxFrameHistory 5, it visits indices 11 down to 7.
                for (int i = historyFrames.size() - 1; i >= historyFrames.size() - range; i--) {
                    vfs.add(historyFrames.elementAt(i));
                    float f = historyFrames.elementAt(i).livenessScore;
                    // A score of exactly 0 is excluded along with the unscored -1.
                    if (f > 0) {
                        avg += f;
                        count++;
                    }
                }


                // With nothing counted, avg stays 0.
                if (count > 0) {
                    avg = avg / count;
                }


                if(range == PassiveFaceDetectionActivity.maxFrameHistory)
                {
                    Log.d("FaceProcessor", "onResultReady #### avg count: " + count + " range: " + range);
                }
            }

            Log.d("FaceProcessor", "onResultReady liveliness: " + score + " avg liveliness: " + avg + " count: " + count);


            String imagePath = "";
            Rect faceRect = null;

            // An image is chosen only when the history holds at least maxFrameHistory +
            // faceModelVersion samples and every sample in the window has a positive score.
            if(historyFrames.size() >= PassiveFaceDetectionActivity.maxFrameHistory + PassiveFaceDetectionActivity.faceModelVersion && count == PassiveFaceDetectionActivity.maxFrameHistory)
            {
                Log.d("FaceProcessor", "onResultReady image: count: " + count + " avg: " + avg  + " hist size: " + historyFrames.size());

                double maxEyeScore = 0.0;
                // The newest and oldest samples in the window are skipped. Among the rest, those
                // with both eyes open and a score at or above passiveThreshold compete on the sum
                // of eye probabilities: 0.9+0.8 = 1.7 beats 0.95+0.6 = 1.55.
                for (int i =0; i < vfs.size(); ++i) {
                    if (i == 0 || i == vfs.size() - 1) {
                        continue;
                    }
                    FaceSample fs = vfs.elementAt(i);
                    if (fs != null && fs.faces != null && fs.faces.size() > 0) {
                        FirebaseVisionFace f = largestFace(fs.faces);
                        if(f != null && f.getLeftEyeOpenProbability() > eyeOpenThreshold
                                && f.getRightEyeOpenProbability() > eyeOpenThreshold)
                        {
                            double eyeScore = f.getLeftEyeOpenProbability() + f.getRightEyeOpenProbability();
                            if (eyeScore > maxEyeScore && fs.livenessScore >= PassiveFaceDetectionActivity.passiveThreshold) {
                                maxEyeScore = eyeScore;
                                imagePath = new File(sessionDirectory.historyDirectory + "/" + fs.timestamp + ".jpg").getPath();
                                faceRect = f.getBoundingBox();
                            }
                        }
                    }
                }
            }

            Log.d("FaceProcessor", "onResultReady ### history count: " + historyFrames.size());

            // imagePath is empty and faceRect is null when no frame qualified.
            resultListener.onResult(score, avg, imagePath, faceRect);
        }
        catch (Exception ex)
        {
            // Any exception is only logged, and the listener gets no result for that score.
            Log.d("FaceProcessor", "onResultReady ### exception: " + ex);
        }
    }

    /**
     * Acts only once the state is Finished. It stops both threads without joining them, writes
     * history.json and notifies the listener.
     */
    @Override
    public void onFinished() {
        if (currentState.status == StateStatus.Finished) {
            detectionThreadA.setRunning(false);
            detectionThreadB.setRunning(false);
            dumpHistory();
            resultListener.onProcessingStopped();
        }

    }

    /**
     * Only records the score on the debug sample; dumpHistory writes it out when stored faces are
     * in use.
     */
    @Override
    public void onResultReadyForFaceData(int index, float score) {

        Log.d("FACE_TIMING", "FACE_TIMING " + "::: onResultReadyForFaceData" + " score: " + score);
        debugFrames.elementAt(index).livenessScore = score;
    }

    interface ResultListener {
        void onResult(float score, float scoreAvg, String faceFilePath, Rect faceRect);
        void onProcessingStopped();
    }

    /**
     * nextState returns the state to use for the next frame, which may be the same object.
     */
    public abstract class State {
        StateStatus status = StateStatus.Init;
        public abstract State nextState(FirebaseVisionFace currentFace);
    }

    /**
     * Because the check is frameCount++ >= 5, calls one to five return this and the sixth moves
     * on. The next goal is 0.25 when the average box is wider than 0.6 of the frame, and 0.05
     * otherwise.
     */
    public class FrameCountState extends State {

        int frameCount = 0;

        @Override
        public State nextState(FirebaseVisionFace currentFace) {

            if (frameCount++ >= 5) {

                RectF mfr = averageRecentBox();

                float cropBorderWidth = mfr.width() > 0.6 ? 0.25f : 0.05f;

                Log.d("FaceProcessor", "mfr.width():" + (double) mfr.width());


                return new OvalCheckState(cropBorderWidth);
            } else {
                Log.d("FaceProcessor", "frameCount:" + frameCount);
                return this;
            }
        }
    }

    /**
     * Counts passing frames, which need not be consecutive. After ten passes it moves to
     * OvalCompleteState with a goal taken from the recent average box.
     */
    public class OvalCheckState extends State {
        int passGoal = 10;
        int passCount;
        float ellipseGoal;

        public OvalCheckState(float ellipseGoal) {
            super();
            status = StateStatus.Running;
            this.ellipseGoal = ellipseGoal;
            passCount = 0;
        }

        /**
         * Flips x with frameWidth minus x, moves the origin to the frame centre and inverts y.
         * Each contour point is then tested against an ellipse whose radii come from the margins,
         * and coverage is compared with the rectangle around that ellipse. The results are stored
         * in the outer fields.
         */
        protected boolean updateOvalCoverage(FirebaseVisionFace face) {
            List<FirebaseVisionPoint> points = face.getContour(FirebaseVisionFaceContour.ALL_POINTS).getPoints();
            allPointsInside = true;
            for (int i = 0; i < points.size(); ++i) {
                FirebaseVisionPoint point = points.get(i);
                float d = computeEllipseDistance(0, 0, frameWidth - point.getX() - frameWidth / 2, frameHeight / 2 - point.getY(), frameWidth * (1 - ovalMarginX * 2)/2, frameHeight * (1 - ovalMarginY * 2)/2);
                allPointsInside &= (d < 1);
            }

            //check how much the face covers the oval:
            faceBoxArea = face.getBoundingBox().width() * face.getBoundingBox().height();
            // This is PI/2 times the product of the two radii. coverageRatio is only logged and
            // serialized, and does not decide coverage.
            ovalArea = Math.PI / 2 * frameWidth * (1 - ovalMarginX * 2) / 2.0 * frameHeight * (1 - ovalMarginY * 2) / 2.0;

            coverageRatio = faceBoxArea / ovalArea;

            // area of the rectangle enclosing the oval
            double ovalRectArea = (frameWidth - frameWidth * ovalMarginX * 2) * (frameHeight - frameHeight * ovalMarginY * 2);

            double percOvalRectInBounds;
            percOvalRectInBounds = faceBoxArea / ovalRectArea * 100.0;
            Log.d("FaceProcessor", "Face percentage in oval: " + percOvalRectInBounds);

            // Coverage counts as enough when the face box exceeds half the rectangle around the
            // ellipse. For example, a 300x400 rectangle (120000) and a 250x300 face (75000) give
            // 62.5%, which is enough.
            if(percOvalRectInBounds > 50)
            {
                ovalCoverageEnough = true;
            }
            else
            {
                ovalCoverageEnough = false;
            }

            return ovalCoverageEnough && allPointsInside;

        }

        @Override
        public State nextState(FirebaseVisionFace face) {

            boolean pass = updateOvalCoverage(face);
            passCount += pass ? 1 : 0;

            Log.d("FaceProcessor", ovalArea+ ", " + faceBoxArea+ ", " + coverageRatio + ", " + "all_in:" + allPointsInside);

            if (passCount < passGoal) {
                return this;
            } else {
                RectF mfr = averageRecentBox();
                float cropBorderWidth = mfr.width() > 0.6 ? 0.25f : 0.05f;
                return new OvalCompleteState(cropBorderWidth);
            }

        }
    }

    /**
     * Its constructor resets passCount to 0, so it needs another ten passing frames before
     * FinishedState.
     */
    public class OvalCompleteState extends OvalCheckState {
        public OvalCompleteState(float ellipseGoal) {
            super(ellipseGoal);
        }

        @Override
        public State nextState(FirebaseVisionFace face) {
            boolean pass = updateOvalCoverage(face);
            passCount += pass ? 1 : 0;

            if (passCount < passGoal) {
                return this;
            } else {
                return new FinishedState();
            }

        }
    }

    /**
     * Once this state is current, processFrame returns early and onFinished goes ahead.
     */
    public class FinishedState extends State {

        public FinishedState() {
            super();
            status = StateStatus.Finished;
        }

        @Override
        public State nextState(FirebaseVisionFace face) {
            return this;
        }
    }

    /**
     * Runs the oval check on every frame but ignores the returned state, so it never advances. Its
     * goal, which is copied into ovalMarginX, comes from faceAreaThreshold.
     */
    public class DefaultOvalState extends OvalCheckState {

        public DefaultOvalState() {
            super(PassiveFaceDetectionActivity.faceAreaThreshold);
        }

        @Override
        public State nextState(FirebaseVisionFace face) {
            super.nextState(face);
            return this;
        }
    }

    /**
     * Ties keep the earlier face, because the comparison is strict.
     */
    protected FirebaseVisionFace largestFace(List<FirebaseVisionFace> faces) {
        if (faces == null || faces.size() <= 0) {
            return null;
        }
        FirebaseVisionFace maxf = faces.get(0);
        for (FirebaseVisionFace f : faces) {
            if (f.getBoundingBox().width() * f.getBoundingBox().height() > maxf.getBoundingBox().width() * maxf.getBoundingBox().height()) {
                maxf = f;
            }
        }
        return maxf;
    }

    /**
     * Vector.clear locks the vector itself. Indices already submitted to thread A then no longer
     * point at the samples they were taken for.
     */
    public void clearHistory(){
        historyFrames.clear();
    }
}
