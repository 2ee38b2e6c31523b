package com.fenmevia.client;

/**
 * The face image a face matching request sends; its name is the host's faceImageType extra.
 */
public enum FaceImageType {
    PROCESSED_FACE, OVAL_FACE;

    public String getFaceImageType() {
        return name();
    }
}
