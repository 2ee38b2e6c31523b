/*
 * Callback that ImageProcessingSDK calls to hand over face results and their status.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FaceDetectionListener {
    void onFaceDetectionResultAvailable(Map<String, String> resultMap, ImageProcessingResponse response);
}
