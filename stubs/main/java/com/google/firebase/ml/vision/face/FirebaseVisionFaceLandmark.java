/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls.
 */
package com.google.firebase.ml.vision.face;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

public class FirebaseVisionFaceLandmark {

    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final FirebaseVisionPoint position;

    FirebaseVisionFaceLandmark(FirebaseVisionPoint position) {
        this.position = position;
    }

    public FirebaseVisionPoint getPosition() {
        return position;
    }
}
