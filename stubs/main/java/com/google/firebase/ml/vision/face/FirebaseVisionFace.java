/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls. A face found by the detector stand-in: its bounding box, the 133 points of contour 1 on
 * the ellipse inscribed in the box, the eyes at a third of the box's width from each side and two
 * fifths of its height, both eyes open, no smile and the head straight (all angles 0).
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFace {

    private static final int CONTOUR_POINTS = 133;

    private final Rect boundingBox;
    private final int trackingId;

    FirebaseVisionFace(Rect boundingBox, int trackingId) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
    }

    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }

    public FirebaseVisionFaceContour getContour(int contourType) {
        List<FirebaseVisionPoint> points = new ArrayList<>();
        for (int i = 0; i < CONTOUR_POINTS; i++) {
            double angle = 2 * Math.PI * i / CONTOUR_POINTS;
            points.add(new FirebaseVisionPoint(
                    (float) (boundingBox.exactCenterX() + Math.cos(angle) * boundingBox.width() / 2),
                    (float) (boundingBox.exactCenterY() + Math.sin(angle) * boundingBox.height() / 2)));
        }
        return new FirebaseVisionFaceContour(points);
    }

    public FirebaseVisionFaceLandmark getLandmark(int landmarkType) {
        float eyeY = boundingBox.top + boundingBox.height() * 0.4f;
        if (landmarkType == FirebaseVisionFaceLandmark.LEFT_EYE) {
            return new FirebaseVisionFaceLandmark(new FirebaseVisionPoint(boundingBox.left + boundingBox.width() / 3f, eyeY));
        } else if (landmarkType == FirebaseVisionFaceLandmark.RIGHT_EYE) {
            return new FirebaseVisionFaceLandmark(new FirebaseVisionPoint(boundingBox.right - boundingBox.width() / 3f, eyeY));
        }
        return null;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public float getLeftEyeOpenProbability() {
        return 1f;
    }

    public float getRightEyeOpenProbability() {
        return 1f;
    }

    public float getSmilingProbability() {
        return 0f;
    }

    public int getTrackingId() {
        return trackingId;
    }
}
