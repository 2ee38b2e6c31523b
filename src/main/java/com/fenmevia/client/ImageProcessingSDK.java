/*
 * Holds the SDK's process-wide settings in static fields and one singleton instance that keeps the
 * host's listener. start stores that listener and initialises AppState's storage paths. It then
 * creates a model folder named after ImageStore's model version and starts the model download task
 * for it. Face results come back through onFaceMatchingRequestComplete. It uses the combined
 * listener when the host implements it and otherwise casts the stored object to
 * FaceDetectionListener. Language, labels, debug and barcode orientation are plain static getters
 * and setters.
 */
package com.fenmevia.client;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.fenmevia.common.AppState;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.passivefacedetection.ModelDownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's entry point: start() once with the host's listener, then launch the screens.
 */
public class ImageProcessingSDK {

    /**
     * The only instance getInstance hands out; the listener set in start is stored on it.
     */
    private static ImageProcessingSDK instance;
    private static String language = "";
    private static Map<String, String> labels = new HashMap<>();
    private static boolean enableDebug = false;
    private static boolean barcodeScreenPortrait = true;
    /**
     * Set by start; until then getHardwareId returns an empty string.
     */
    private static Context applicationContext;
    public static boolean isModelDownloaded = false;
    public static boolean enableKinesisFirehose = false;

    /**
     * Kept as Object because the host may implement only some listener interfaces; it is cast when
     * a result is delivered.
     */
    private Object responseListener;

    public static synchronized ImageProcessingSDK getInstance() {
        if (instance == null) {
            instance = new ImageProcessingSDK();
        }
        return instance;
    }

    /**
     * listener is the host's object; it implements ImageProcessingResponseListener, or the
     * listener interfaces of the screens it launches. The passive liveness model for ImageStore's
     * model version is then fetched from the server in the background.
     */
    public void start(Activity activity, Object listener, String serverUrl, String loginId, String password,
                      String merchantId, String applicationCode) {
        this.responseListener = listener;
        // The application context goes into the static field, so that field does not hold on to
        // the activity itself.
        applicationContext = activity.getApplicationContext();
        // AppState.init must run first: filesRoot is empty until it runs, and the model folder
        // path below is built from it.
        AppState.init(activity);
        AppState.modelFolderName = "PassiveFaceTrainingModel_" + ImageStore.getModelVersion();
        // filesRoot already ends with a separator, so this gives the files directory, then a
        // slash, then PassiveFaceTrainingModel_ followed by the model version.
        String modelFolder = AppState.filesRoot + AppState.modelFolderName;
        new File(modelFolder).mkdirs();
        new ModelDownloadTask(activity, loginId, password, serverUrl, merchantId, applicationCode,
                ImageStore.getKeyUniqueId(), modelFolder, ImageStore.getPreviousKeyUniqueId()).execute();
    }

    public ImageProcessingResponseListener getImageProcessingResponseListener() {
        // Gives null rather than throwing when the host implements only some of the listener
        // interfaces.
        return responseListener instanceof ImageProcessingResponseListener
                ? (ImageProcessingResponseListener) responseListener : null;
    }

    public Object getSDKResponseListener() {
        return responseListener;
    }

    /**
     * Hands a face result to the host's face listener: face matching's, and the face screens'.
     */
    public void onFaceMatchingRequestComplete(Map<String, String> resultMap, ImageProcessingResponse response) {
        // When the host implements only FaceDetectionListener, the else branch casts directly. A
        // listener implementing neither interface throws ClassCastException, and calling this
        // before start throws NullPointerException.
        if (getImageProcessingResponseListener() != null) {
            getImageProcessingResponseListener().onFaceDetectionResultAvailable(resultMap, response);
        } else {
            ((FaceDetectionListener) responseListener).onFaceDetectionResultAvailable(resultMap, response);
        }
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        ImageProcessingSDK.language = language;
    }

    public static String getLabelForKey(String key) {
        // A missing key gives an empty string, never null.
        String label = labels.get(key);
        return label == null ? "" : label;
    }

    public static void setLabels(Map<String, String> labels) {
        // Copies the map, so later changes to the caller's map do not change lookups; a null map
        // throws NullPointerException.
        ImageProcessingSDK.labels = new HashMap<>(labels);
    }

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        ImageProcessingSDK.enableDebug = enableDebug;
        // Mirrors the flag into AppState.debugMode so both places hold the same value.
        AppState.debugMode = enableDebug;
    }

    public static boolean getIsBarcodeScreenPortrait() {
        return barcodeScreenPortrait;
    }

    public static void setIsBarcodeScreenPortrait(boolean portrait) {
        barcodeScreenPortrait = portrait;
    }

    /** The device's Android id; "" before the SDK is started. */
    public static String getHardwareId() {
        // Reads ANDROID_ID through the application context that start saved.
        return applicationContext == null ? ""
                : Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** An event record for KinesisFirehose. */
    public static JSONObject getEventRecordJson(String eventName, String recordId, String timestamp) {
        JSONObject record = new JSONObject();
        try {
            record.put("eventName", eventName);
            record.put("recordId", recordId);
            record.put("timestamp", timestamp);
            record.put("hardwareId", getHardwareId());
        } catch (JSONException e) {
            // The keys are literals and the values strings, so put cannot fail here, and the
            // checked exception is wrapped as unchecked; a null value simply leaves its key out.
            throw new IllegalStateException(e);
        }
        return record;
    }

    public static void setIsModelDownloaded(boolean downloaded) {
        isModelDownloaded = downloaded;
    }
}
