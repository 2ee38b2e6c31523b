/*
 * Callback that receives the fingerprint capture result map with its status response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface FingerprintCaptureListener {
    void onFingerprintCaptureFinished(Map<String, String> resultMap, ImageProcessingResponse response);
}
