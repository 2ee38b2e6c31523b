/*
 * Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision, not served by the
 * registries this build reaches): only the members this project calls. A face found by the
 * detector stand-in: its bounding box; the 133 points of contour 1, of which 0..125 lie on the
 * ellipse inscribed in the box and 126..132 down the nose, on the box's vertical centre line from
 * 45% of its height in steps of 2%; the eyes at a third of the box's width from each side and two
 * fifths of its height; both eyes open, no smile and the head straight (all angles 0).
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFace {

    private static final int OUTLINE_POINTS = 126;
    private static final int NOSE_POINTS = 7;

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
        for (int i = 0; i < OUTLINE_POINTS; i++) {
            double angle = 2 * Math.PI * i / OUTLINE_POINTS;
            points.add(new FirebaseVisionPoint(
                    (float) (boundingBox.exactCenterX() + Math.cos(angle) * boundingBox.width() / 2),
                    (float) (boundingBox.exactCenterY() + Math.sin(angle) * boundingBox.height() / 2)));
        }
        for (int i = 0; i < NOSE_POINTS; i++) {
            points.add(new FirebaseVisionPoint(boundingBox.exactCenterX(), boundingBox.top + boundingBox.height() * (0.45f + 0.02f * i)));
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
