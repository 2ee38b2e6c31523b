/*
 * Draws one detected face's contour points on the overlay. Each draw also publishes where the face
 * sits through static FacePosition fields. draw reads the full contour and measures how far
 * contour point 127 lies from the bounding-box center, as a percentage of the box size. It flags
 * the face as outside the frame when a translated point falls in the canvas margins. contourMode
 * chooses what is painted: "Zero" hides the center ring and the point-127 marker, "All" dots every
 * point, and "Low" or "Medium" dot only the indices in their arrays.
 */
package com.fenmevia.facedetection.mlkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;

import java.util.ArrayList;
import java.util.Arrays;

public class FaceContourGraphic extends GraphicOverlay.Graphic {

    private final Paint nosePaint;
    private final Paint textPaint;
    private final Paint outlinePaint;
    private final Paint pointPaint;
    private final Paint centerPaint;

    private volatile FirebaseVisionFace face;

    private String contourMode;

    /**
     * These are positions in the contour point list, not coordinates; Low mode dots only these
     * seven, and Medium mode dots the seventeen on the next line.
     */
    private Integer[] lowContourIndices = new Integer[]{0,9,18,27,69,84,93};
    private Integer[] mediumContourIndices = new Integer[]{0,9,18,27,13,23,32,5,79,84,87,63,68,71,96,112,90};

    public FaceContourGraphic(GraphicOverlay overlay,
                              FirebaseVisionFace face,
                              boolean showOutline,
                              String contourMode) {
        super(overlay);

        this.face = face;
        this.contourMode = contourMode;

        // showOutline only picks the color of the point, text and outline paints: white when true,
        // red when false.
        int outlineColor;
        if (showOutline) {
            outlineColor = Color.WHITE;
        } else {
            outlineColor = Color.RED;
        }

        centerPaint = new Paint();
        centerPaint.setColor(Color.RED);
        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStrokeWidth(5);

        pointPaint = new Paint();
        pointPaint.setColor(outlineColor);

        nosePaint = new Paint();
        nosePaint.setColor(Color.GREEN);

        textPaint = new Paint();
        textPaint.setColor(outlineColor);
        textPaint.setTextSize(80);

        outlinePaint = new Paint();
        outlinePaint.setColor(outlineColor);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5);
    }

    @Override
    public void draw(Canvas canvas) {
        // The volatile field is read once, so every use in this pass sees the same face.
        FirebaseVisionFace face = this.face;
        if (face == null) {
            return;
        }

        FirebaseVisionFaceContour contour;
        // Index 127 of the point list is read below, so the list must hold at least 128 points or
        // get throws.
        contour = face.getContour(FirebaseVisionFaceContour.ALL_POINTS);
        final float faceCenterX = translateX(face.getBoundingBox().centerX());
        final float faceCenterY = translateY(face.getBoundingBox().centerY());
        if(!contourMode.equalsIgnoreCase("Zero")) {
            canvas.drawCircle(faceCenterX, faceCenterY, 16.0f, centerPaint);
        }
        float faceCenterDeviation;

        // Offset of contour point 127 from the box center, as a percentage of the box size.
        float offsetX = face.getBoundingBox().centerX() - contour.getPoints().get(127).getX().floatValue() ;
        // Example: a box with centerX 300 and width 200, with point x at 280, gives 20 / 200 * 100
        // = 10, stored as "10.00"; a point right of center gives a negative value. These use image
        // coordinates, not translated ones, and String.format without a Locale follows the default
        // locale, so the decimal separator can differ.
        faceCenterDeviation = offsetX / (face.getBoundingBox().width()) * 100;
        FacePosition.horizontalDeviation = String.format("%.02f", faceCenterDeviation);

        float offsetY = face.getBoundingBox().centerY() - contour.getPoints().get(127).getY().floatValue() ;
        faceCenterDeviation = offsetY / (face.getBoundingBox().height()) * 100;
        FacePosition.verticalDeviation = String.format("%.02f",faceCenterDeviation);
        setHalfWidth(face.getBoundingBox().width()/2.0f);
        setHalfHeight(face.getBoundingBox().height()/2.0f);

        // Margins are in canvas pixels: 10% of the width on each side and 15% of the height at top
        // and bottom, so a 1080x1920 canvas keeps points inside 108..972 by 288..1632.
        int threshLeft = (int) (canvas.getWidth() * 0.1);
        int threshTop = (int) (canvas.getHeight() * 0.15);
        int threshRight = canvas.getWidth() - (int) (canvas.getWidth() * 0.1);
        int threshBottom = canvas.getHeight() - (int) (canvas.getHeight() * 0.15);

        // i is the point's position in the list; it is matched against 127 and the index arrays.
        int i =0;
        for (FirebaseVisionPoint point : contour.getPoints()) {

            float x =translateX(point.getX());
            float y = translateY(point.getY());

            // A point inside the margin marks the face as outside the frame; the first point
            // starts the verdict afresh, so one point in the margin decides it.
            if (x < threshLeft || y < threshTop || x > threshRight || y > threshBottom) {
                FacePosition.outsideFrame = true;
            } else if (i == 0) {
                FacePosition.outsideFrame = false;
            }

            if(!contourMode.equalsIgnoreCase("Zero")) {
                if(127 == i) {
                    canvas.drawCircle(x, y, 12.0f, nosePaint);
                }
            }

            // A mode other than the four named ones draws no contour dots, though the center ring
            // and the point-127 marker still appear; contourMode must not be null or these calls
            // throw.
            if(contourMode.equalsIgnoreCase("All")) {
                canvas.drawCircle(x, y, 4.0f, pointPaint);
            } else if(contourMode.equalsIgnoreCase("Low")) {
                ArrayList<Integer> lowList = new ArrayList<Integer>(Arrays.asList(lowContourIndices));
                if(lowList.contains(i)) {
                    canvas.drawCircle(x, y, 4.0f, pointPaint);
                }
            } else if(contourMode.equalsIgnoreCase("Medium")) {
                ArrayList<Integer> mediumList = new ArrayList<Integer>(Arrays.asList(mediumContourIndices));
                if(mediumList.contains(i)) {
                    canvas.drawCircle(x, y, 4.0f, pointPaint);
                }
            }
            i++;
        }
    }
}
