/*
 * Callback that receives the video conference result map with its status response.
 */
package com.fenmevia.client;

import java.util.Map;

public interface VideoConferencingListener {
    void onVideoConferencingFinished(Map<String, String> resultMap, ImageProcessingResponse response);
}
