package com.fenmevia.facedetection.mlkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview. A graphic gives its positions in the coordinates of the
 * upright camera image; translateX/Y scale them to the view, mirrored for the front camera.
 */
public class GraphicOverlay extends View {

    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth = 1;
    private int imageHeight = 1;
    private boolean frontCamera;

    public abstract static class Graphic {
        private final GraphicOverlay overlay;
        private float halfWidth;
        private float halfHeight;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float scaled = x * overlay.getWidth() / overlay.imageWidth;
            return overlay.frontCamera ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.getHeight() / overlay.imageHeight;
        }

        public void setHalfWidth(float halfWidth) {
            this.halfWidth = halfWidth;
        }

        public void setHalfHeight(float halfHeight) {
            this.halfHeight = halfHeight;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size of the upright camera image and whether it comes from the front camera. */
    public synchronized void setCameraInfo(int imageWidth, int imageHeight, boolean frontCamera) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.frontCamera = frontCamera;
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(Graphic graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
