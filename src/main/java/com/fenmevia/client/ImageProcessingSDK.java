package com.fenmevia.client;

import android.app.Activity;

import com.fenmevia.common.AppState;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's entry point: start() once with the host's listener, then launch the screens.
 */
public class ImageProcessingSDK {

    private static ImageProcessingSDK instance;
    private static String language = "";
    private static Map<String, String> labels = new HashMap<>();
    private static boolean enableDebug = false;
    private static boolean barcodeScreenPortrait = true;
    public static boolean isModelDownloaded = false;
    public static boolean enableKinesisFirehose = false;

    private Object responseListener;
    private String serverUrl = "";
    private String loginId = "";
    private String password = "";
    private String merchantId = "";
    private String applicationCode = "";

    public static synchronized ImageProcessingSDK getInstance() {
        if (instance == null) {
            instance = new ImageProcessingSDK();
        }
        return instance;
    }

    /**
     * listener is the host's object; it implements ImageProcessingResponseListener, or the
     * listener interfaces of the screens it launches.
     */
    public void start(Activity activity, Object listener, String serverUrl, String loginId, String password,
                      String merchantId, String applicationCode) {
        this.responseListener = listener;
        this.serverUrl = serverUrl;
        this.loginId = loginId;
        this.password = password;
        this.merchantId = merchantId;
        this.applicationCode = applicationCode;
        AppState.init(activity);
    }

    public ImageProcessingResponseListener getImageProcessingResponseListener() {
        return responseListener instanceof ImageProcessingResponseListener
                ? (ImageProcessingResponseListener) responseListener : null;
    }

    public Object getSDKResponseListener() {
        return responseListener;
    }

    /**
     * Hands the face matching result to the host's listener.
     */
    public void onFaceMatchingRequestComplete(Map<String, String> resultMap, ImageProcessingResponse response) {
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
        String label = labels.get(key);
        return label == null ? "" : label;
    }

    public static void setLabels(Map<String, String> labels) {
        ImageProcessingSDK.labels = new HashMap<>(labels);
    }

    public static boolean isEnableDebug() {
        return enableDebug;
    }

    public static void setEnableDebug(boolean enableDebug) {
        ImageProcessingSDK.enableDebug = enableDebug;
        AppState.debugMode = enableDebug;
    }

    public static boolean getIsBarcodeScreenPortrait() {
        return barcodeScreenPortrait;
    }

    public static void setIsBarcodeScreenPortrait(boolean portrait) {
        barcodeScreenPortrait = portrait;
    }

    public static void setIsModelDownloaded(boolean downloaded) {
        isModelDownloaded = downloaded;
    }
}
