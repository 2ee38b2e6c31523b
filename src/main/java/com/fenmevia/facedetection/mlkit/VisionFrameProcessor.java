/*
 * Contract for camera frame consumers: processFrame receives each frame buffer with its metadata
 * and overlay, plus a stop hook.
 */
package com.fenmevia.facedetection.mlkit;

import com.google.firebase.ml.common.FirebaseMLException;

import java.nio.ByteBuffer;

public interface VisionFrameProcessor {

    void stop();

    void processFrame(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException;
}
