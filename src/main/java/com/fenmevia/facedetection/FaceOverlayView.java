/*
 * Draws detection results over the view: an optional dimmed background with an outline around each
 * face, a center dot and box, numbered contour points and eye and ear landmark dots. Drawing
 * happens only when both image and faces are set. computeScale first refreshes the per-axis scale
 * fields, and drawFaces then uses them to map image coordinates onto the canvas. While drawing, it
 * also sets the shared ConfigState face flags to "0" when any contour point falls outside the
 * canvas.
 */
package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceLandmark;
import com.fenmevia.common.ConfigState;

/**
 * Graphical overlay to indicate the face's landmarks, contour, etc.
 */
 public class FaceOverlayView extends View {

    private Paint pointPaint;
    private Paint outlinePaint;
    private Paint fillPaint;

    private Bitmap image;
    private SparseArray<FirebaseVisionFace> faces;
    /**
     * When true, the canvas is filled with fillPaint and an outline is drawn around each face.
     */
    private boolean showBackground;
    /**
     * Per-axis ratios of canvas size to image size, rewritten on every draw by computeScale.
     */
    private double scaleX;
    private double scaleY;

    public FaceOverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            double scale = computeScale(canvas);
            if (faces != null) {
                drawFaces(canvas, scale);
            }
        }
    }

    /**
     * The axes are scaled separately, so detection points stretch to fill the view. For a 480x640
     * image on a 1080x1920 canvas, scaleX is 2.25, scaleY is 3.0 and the returned minimum is 2.25.
     */
    private double computeScale(Canvas canvas) {
        double viewWidth = canvas.getWidth();
        double viewHeight = canvas.getHeight();
        double imageWidth = image.getWidth();
        double imageHeight = image.getHeight();
        double scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        scaleX = viewWidth / imageWidth;
        scaleY = viewHeight / imageHeight;
        return scale;
    }

    private void drawFaces(Canvas canvas, double scale) {
        if (showBackground) {
            // The fill is drawn before any face so the outlines and points sit on top of it.
            canvas.drawRect(0.0f,0.0f,canvas.getWidth(),canvas.getHeight(),fillPaint);
        }
        for (int i = 0; i < faces.size(); ++i) {
            FirebaseVisionFace face = faces.valueAt(i);
            int left = (int)(face.getBoundingBox().left*scaleX);
            int top = (int)(face.getBoundingBox().top*scaleY);
            int w = (int)(face.getBoundingBox().width()*scaleX);
            int h = (int)(face.getBoundingBox().height()*scaleY);
            // gap is a tenth of the scaled width. With w of 400, gap is 40 and the oval spans
            // left-20 to left+440 horizontally and top-120 to top+h+140 vertically, stretched 100
            // px beyond the box above and below.
            int gap = w/10;
            if(showBackground) {
                // The four-float drawOval overload needs API 21 or higher, so older devices get a
                // circle of radius h/2 at the box center instead.
                if(Build.VERSION.SDK_INT>20) {
                    canvas.drawOval(left-(gap/2), top-(gap/2)-100, left+w+gap, top+h+gap+100, outlinePaint);
                }else {
                    canvas.drawCircle(left +(w/2), top +(h/2), (h/2), outlinePaint);
                }
            }

                PointF lb = null, rb = null, eb = null;

                if (face == null) {
                    return;
                }

                // Index of the contour point, drawn as its label
                int x = 0;

                FirebaseVisionFaceContour contour = face.getContour(FirebaseVisionFaceContour.ALL_POINTS);
                // The center dot and box are built from the scaled box center and scaled
                // half-width and half-height, so they line up with the stretched image.
                float fcircleX = (float) scaleX * face.getBoundingBox().centerX();
                float fcircleY = (float) scaleY * face.getBoundingBox().centerY();

                canvas.drawCircle(fcircleX, fcircleY , 4, pointPaint);

                float rectWidth = (float)scaleX *(face.getBoundingBox().width()/2.0f);
                float rectHeight = (float)scaleY *(face.getBoundingBox().height()/2.0f);

                canvas.drawRect(fcircleX-rectWidth,fcircleY-rectHeight,fcircleX+rectWidth,fcircleY+rectHeight, pointPaint);
                for (FirebaseVisionPoint point : contour.getPoints()) {
                    float px = (float) scaleX * point.getX();
                    float py = (float) scaleY * point.getY();
                    // A contour point outside the view means the face is not fully in frame
                    if(px<0 ||  py<0 || px>canvas.getWidth() ||  py>canvas.getHeight()){
                        // These flags are only ever lowered to "0" here; nothing in this view sets
                        // them back.
                        ConfigState.faceInBounds="0";
                        ConfigState.faceFullyVisible="0";
                    }
                    String symbolToRender = String.valueOf(x);
                    canvas.drawText(symbolToRender,px, py,fillPaint);
                    x++;

                }

                // A landmark is drawn only when the detector returned it with a position, so
                // missing landmarks are skipped without error.
                FirebaseVisionFaceLandmark leftEar = face.getLandmark(4);
                if (leftEar != null && leftEar.getPosition() != null) {
                    canvas.drawCircle((float) scaleX * leftEar.getPosition().getX(), (float) scaleY * leftEar.getPosition().getY(), 4, pointPaint);
                }

                FirebaseVisionFaceLandmark rightEar = face.getLandmark(10);
                if (rightEar != null && rightEar.getPosition() != null) {
                    canvas.drawCircle((float) scaleX * rightEar.getPosition().getX(), (float) scaleY * rightEar.getPosition().getY(), 4, pointPaint);
                }

                FirebaseVisionFaceLandmark leftEye = face.getLandmark(1);
                if (leftEye != null && leftEye.getPosition() != null) {
                    canvas.drawCircle((float) scaleX * leftEye.getPosition().getX(), (float) scaleY * leftEye.getPosition().getY(), 4, pointPaint);
                }

                FirebaseVisionFaceLandmark rightEye = face.getLandmark(7);
                if (rightEye != null && rightEye.getPosition() != null) {
                    canvas.drawCircle((float) (scaleX * rightEye.getPosition().getX()), (float) (scaleY * rightEye.getPosition().getY()), 4, pointPaint);
                }

                if (Build.VERSION.SDK_INT > 21) {
                    if(lb!=null && rb!=null && eb!=null ){
                        canvas.drawArc(rb.x, rb.y, lb.x+20, eb.y, 30 , 120, false, pointPaint);
                    }
                }
            }
        }

}
