/*
 * Acts as the host's ImageProcessingResponseListener in the tests. Each of the five callbacks goes
 * through record, which appends the callback name to calls, keeps the latest map and response, and
 * prints a summary. startSdk creates a listener and starts the SDK singleton with it. await idles
 * the main looper until enough callbacks have arrived, and got checks the code of the last
 * response.
 */
package com.fenmevia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's listener in the tests: keeps every callback it gets, in order, and prints it.
 */
public class RecordingListener implements ImageProcessingResponseListener {

    /**
     * Callback names in arrival order; tests check its size, its emptiness or its exact contents.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Replaced on every callback, so only the latest result can be inspected; it is null if the
     * SDK passed null.
     */
    public Map<String, String> lastMap;
    public ImageProcessingResponse lastResponse;

    private void record(String call, Map<String, String> map, ImageProcessingResponse response) {
        calls.add(call);
        lastMap = map;
        lastResponse = response;
        StringBuilder values = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                values.append(' ').append(entry.getKey()).append('=')
                        .append(value.length() > 60 ? value.substring(0, 60) + "... (" + value.length() + " chars)" : value);
            }
        }
        System.out.println("listener got " + call + ": " + response + (map == null ? " null" : values.toString()));
    }

    @Override
    public void onCaptureSignatureFinished(Map<String, String> map, ImageProcessingResponse response) {
        record("onCaptureSignatureFinished", map, response);
    }

    @Override
    public void onCardDetectionResultAvailable(Map<String, String> map, ImageProcessingResponse response) {
        record("onCardDetectionResultAvailable", map, response);
    }

    @Override
    public void onFingerprintCaptureFinished(Map<String, String> map, ImageProcessingResponse response) {
        record("onFingerprintCaptureFinished", map, response);
    }

    @Override
    public void onFaceDetectionResultAvailable(Map<String, String> map, ImageProcessingResponse response) {
        record("onFaceDetectionResultAvailable", map, response);
    }

    @Override
    public void onVideoConferencingFinished(Map<String, String> map, ImageProcessingResponse response) {
        record("onVideoConferencingFinished", map, response);
    }

    /** Starts the SDK the way a host does, with this listener. */
    public static RecordingListener startSdk(android.app.Activity host) {
        RecordingListener listener = new RecordingListener();
        // Starts the SDK with the given host activity and empty strings for the five remaining
        // arguments.
        ImageProcessingSDK.getInstance().start(host, listener, "", "", "", "", "");
        return listener;
    }

    /** Idles the main looper until count callbacks have come, for at most ten seconds. */
    public void await(int count) throws InterruptedException {
        // Returns quietly on timeout; callers then fail on their own assertions.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            // Callbacks are posted to the main looper, so it has to be idled for them to run.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public boolean got(ResponseStatusCode status) {
        // Compares numeric codes and is false before any callback; only the last response counts.
        return lastResponse != null && lastResponse.getCode() == ResponseStatusCode.getResponse(status).getCode();
    }
}
