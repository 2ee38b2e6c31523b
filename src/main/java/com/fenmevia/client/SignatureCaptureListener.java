/*
 * Callback that receives the signature capture result map with its status response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface SignatureCaptureListener {
    void onCaptureSignatureFinished(Map<String, String> resultMap, ImageProcessingResponse response);
}
