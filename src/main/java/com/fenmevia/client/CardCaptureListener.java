/*
 * Callback that receives a card detection result map with its status response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface CardCaptureListener {
    void onCardDetectionResultAvailable(Map<String, String> resultMap, ImageProcessingResponse response);
}
