/*
 * Draws the overlay of the card screens. The host sets the public fields: cardBounds gives the
 * template's size, canvasBounds the preview's size, and the flags say what to show. onDraw centres
 * the card in the canvas, fills the four strips around it with outsideOutlinePaint, strokes the
 * card outline and then strokes every rectangle in detectedRects. onSizeChanged reports the first
 * non-zero size to the listener once. The two percentage getters give the same centred inset the
 * drawing uses.
 */
package com.fenmevia.imageprocessing.fastfillfeature;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fenmevia.acquisitionapp.common.AcquisitionState;

import java.util.Vector;

import org.opencv.core.Rect;

/**
 * Overlay of the card screens: the card template centred on the preview, the area outside it and
 * the rectangles the detector found.
 */
public class FastFillView extends View {

    /**
     * Receives the view's first non-zero width and height, so the host can size cardBounds and
     * canvasBounds from them.
     */
    public interface CanvasSizeListener {
        void onCanvasSizeFound(int width, int height);
    }

    /**
     * Both outline paints are anti-aliased strokes. Their stroke widths are set from borderWidth
     * inside onDraw.
     */
    public final Paint outlinePaint = strokePaint();
    public final Paint detectedOutlinePaint = strokePaint();
    /**
     * A new Paint fills by default, so this paint covers the strips outside the card.
     */
    public final Paint outsideOutlinePaint = new Paint();
    public boolean cornersEnabled = true;
    public boolean labelsEnabled = true;
    public float borderWidth = 10;
    /** Size of the card template, anchored at 0,0; it is drawn centred in canvasBounds. */
    public RectF cardBounds;
    public RectF canvasBounds;
    public boolean templateVisible;
    public boolean outlineVisible;
    public boolean searchOn;
    public boolean bottomSearch;
    public boolean topSearch;
    public boolean rightSlideLimitReached;
    public int innerLeft, innerTop, innerRight, innerBottom;
    public int outerLeft, outerTop, outerRight, outerBottom;
    /** Rectangles the detector found, in canvas coordinates. */
    public volatile Vector<Rect> detectedRects = new Vector<>();

    private CanvasSizeListener canvasSizeListener;
    /**
     * Set once the size has been reported, so later size changes do not call the listener again.
     */
    private boolean canvasSizeReported;
    private AcquisitionState template;
    private volatile boolean sidesOn;

    public FastFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    public void setOnCanvasSizeFound(CanvasSizeListener listener) {
        canvasSizeListener = listener;
    }

    public void setTemplate(AcquisitionState template) {
        this.template = template;
    }

    /** Whether the card's sides are found: the outline is drawn with the detected paint. */
    public void setSidesOn(boolean on) {
        sidesOn = on;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 0 width or height is skipped, so the listener only ever gets a real size. A listener
        // set after the first size change is never called.
        if (!canvasSizeReported && w > 0 && h > 0 && canvasSizeListener != null) {
            canvasSizeReported = true;
            canvasSizeListener.onCanvasSizeFound(w, h);
        }
    }

    /** The template's top inset, in percent of the canvas height. */
    public double getTopPercentage() {
        // Example: canvas height 800 and card height 400 give (800-400)/2*100/800 = 25. With
        // either bounds null the result is 0.
        return cardBounds == null || canvasBounds == null ? 0
                : (canvasBounds.height() - cardBounds.height()) / 2 * 100 / canvasBounds.height();
    }

    /** The template's left inset, in percent of the canvas width. */
    public double getLeftPercentage() {
        // Example: canvas width 1000 and card width 600 give (1000-600)/2*100/1000 = 20.
        return cardBounds == null || canvasBounds == null ? 0
                : (canvasBounds.width() - cardBounds.width()) / 2 * 100 / canvasBounds.width();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All four conditions must hold, otherwise no template, strips or outline are drawn. The
        // detected rectangles below are still drawn.
        if (templateVisible && template != null && cardBounds != null && canvasBounds != null) {
            // Centring: canvas 1000x800 and card 600x400 give left 200 and top 200.
            float left = (canvasBounds.width() - cardBounds.width()) / 2;
            float top = (canvasBounds.height() - cardBounds.height()) / 2;
            RectF card = new RectF(left, top, left + cardBounds.width(), top + cardBounds.height());
            // The top and bottom strips span the full width. The side strips span only card.top to
            // card.bottom, so no area is painted twice and a translucent paint stays even.
            canvas.drawRect(0, 0, canvasBounds.width(), card.top, outsideOutlinePaint);
            canvas.drawRect(0, card.bottom, canvasBounds.width(), canvasBounds.height(), outsideOutlinePaint);
            canvas.drawRect(0, card.top, card.left, card.bottom, outsideOutlinePaint);
            canvas.drawRect(card.right, card.top, canvasBounds.width(), card.bottom, outsideOutlinePaint);
            if (outlineVisible) {
                // When setSidesOn(true) has been called, the card outline uses the detected paint.
                Paint paint = sidesOn ? detectedOutlinePaint : outlinePaint;
                paint.setStrokeWidth(borderWidth);
                canvas.drawRect(card, paint);
            }
        }
        detectedOutlinePaint.setStrokeWidth(borderWidth / 2);
        // The detector's rectangles are drawn as x,y plus width and height, with no offset, since
        // they are already in canvas coordinates.
        for (Rect rect : detectedRects) {
            canvas.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, detectedOutlinePaint);
        }
    }
}
