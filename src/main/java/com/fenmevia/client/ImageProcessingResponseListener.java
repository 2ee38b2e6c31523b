package com.fenmevia.client;

/**
 * One listener for every capture screen of the SDK.
 */
public interface ImageProcessingResponseListener extends SignatureCaptureListener, CardCaptureListener,
        FingerprintCaptureListener, FaceDetectionListener, VideoConferencingListener {
}
