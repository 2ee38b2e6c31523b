package com.fenmevia.signature;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenmevia.imageprocessing.R;

/**
 * Touch view that draws a single-finger stroke into an offscreen bitmap. Line width shrinks as the
 * finger moves faster.
 */
public class SignatureView extends View {

    public static final String TAG = SignatureView.class.getSimpleName();

    // signature background color
    private int backgroundColor;
    // signature pen color
    private int penColor;
    // signature pen size
    private float penSize;
    // is signature enable?
    private boolean signatureEnabled;
    // complete view boundary
    private Rect viewBounds;
    // is finger outside the view?
    private boolean outsideBounds;

    // current, previous and older touch points
    private TouchPoint currentPoint, lastPoint, olderPoint;
    // total speed of current segment
    private float speed;
    // line width of current segment
    private float lastWidth;

    // the complete view's coordinates
    private int left, top, right, bottom;

    // object to draw on the bitmap
    private Canvas drawCanvas;
    // holds bitmap which need to be draw
    private Bitmap signatureBitmap;
    // holds paint for draw signature on the Canvas
    private Paint penPaint;
    // holds paint for draw bitmap on the Canvas
    private Paint bitmapPaint;

    private Context context;


    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Without this, onDraw is not called and the bitmap is never shown.
        setWillNotDraw(false);
        setDrawingCacheEnabled(true);

        // set custom attribute
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.signature, 0, 0);
        try {
            // Theme attributes override these resource defaults.
            backgroundColor = a.getColor(R.styleable.signature_backgroundColor, context.getResources().getColor(R.color.white));
            penColor = a.getColor(R.styleable.signature_penColor, context.getResources().getColor(R.color.signature_pen_color));
            penSize = a.getDimension(R.styleable.signature_penSize, context.getResources().getDimension(R.dimen.pen_size));
            signatureEnabled = a.getBoolean(R.styleable.signature_enableSignature, true);
        } finally {
            a.recycle();
        }

        // setup paint to draw signature on canvas.
        penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        penPaint.setColor(penColor);
        penPaint.setAntiAlias(true);
        penPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        penPaint.setStrokeJoin(Paint.Join.ROUND);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStrokeWidth(penSize);

        // setup paint to draw Bitmap on canvas.
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
        bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint.setColor(Color.BLACK);
    }


    public float getPenSize() {
        return penSize;
    }

    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public void setEnableSignature(boolean signatureEnabled) {
        this.signatureEnabled = signatureEnabled;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        penPaint.setColor(this.penColor);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Only stores the color. It takes effect at the next resetCanvas, on first layout or
     * clearSignature, and isBlank compares against it.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void clearSignature() {
        lastPoint = null;
        olderPoint = null;
        currentPoint = null;
        speed = 0;
        lastWidth = 0;
        resetCanvas(left, top, right, bottom);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        this.left = l;
        this.top = t;
        this.right = r;
        this.bottom = b;

        // The bitmap is created on the first layout only, so later layouts keep what has been
        // drawn. The edges are parent coordinates; only their differences are used.
        if (signatureBitmap == null) {
            resetCanvas(left, top, right, bottom);
        }
    }

    // Creates a fresh bitmap filled with the background color, if the bounds are not empty
    private void resetCanvas(int l, int t, int r, int b) {
        signatureBitmap = null;
        drawCanvas = null;

        // With zero or negative size the bitmap stays null. Then getSignatureBitmap returns null,
        // drawCurve draws nothing and isBlank returns false.
        if ((r - l) > 0 && (b - t) > 0) {
            signatureBitmap = Bitmap.createBitmap(r - l, b - t, Bitmap.Config.ARGB_8888);
            signatureBitmap.setHasAlpha(true);
            drawCanvas = new Canvas(signatureBitmap);
            drawCanvas.drawColor(backgroundColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // if digital signature is disables
        if (!isSignatureEnabled())
            return false;

        // To get finger movement from touch, we can't accept two finger touch
        if (e.getPointerCount() > 1)
            return false;

        switch (e.getAction()) {
            // start of striking
            case MotionEvent.ACTION_DOWN:
                // finger inside view bounds
                outsideBounds = false;

                // setup view bounds
                viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());

                // start touch operation
                startStroke(e.getX(), e.getY());
                break;

            // finger move event
            case MotionEvent.ACTION_MOVE:
                // is finger inside view bounds?
                if (!viewBounds.contains(getLeft() + (int) e.getX(), getTop() + (int) e.getY())) {
                    // Leaving the bounds ends the stroke once. Re-entering starts a new stroke, so
                    // no line jumps across the gap.
                    if (!outsideBounds) {
                        // finger outside view bounds
                        outsideBounds = true;

                        // end current stroke
                        endStroke(e.getX(), e.getY());
                    }
                } else {
                    // if finger came back inside the view.
                    if (outsideBounds) {
                        // finger inside view bounds
                        outsideBounds = false;

                        // start stroke
                        startStroke(e.getX(), e.getY());
                    } else {
                        // we continue with the stroke.
                        continueStroke(e.getX(), e.getY());
                    }
                }
                break;

            // finger up from the touch interface(end interaction)
            case MotionEvent.ACTION_UP:
            // Cancel is handled like lifting the finger.
            case MotionEvent.ACTION_CANCEL:
                // end current stroke
                endStroke(e.getX(), e.getY());
                break;
        }

        return true;
    }

    private void startStroke(float x, float y) {
        lastPoint = null;
        olderPoint = null;
        currentPoint = null;
        // to reset time and speed
        speed = 0;
        // setup line width
        lastWidth = penSize;

        currentPoint = new TouchPoint(x, y, System.currentTimeMillis());

        // Save the touch point
        // all three point are same in the begin
        lastPoint = currentPoint;
        // All three points start equal, so the first segment's midpoints coincide.
        olderPoint = lastPoint;

        // redraw the view
        postInvalidate();
    }


    private void continueStroke(float x, float y) {

        // A move or up with no preceding down is ignored.
        if (lastPoint == null) {
            return;
        }

        // Continues stroke, store points for Bezier drawing
        olderPoint = lastPoint;
        lastPoint = currentPoint;
        currentPoint = new TouchPoint(x, y, System.currentTimeMillis());

        // Calculate how fast the pen travel (to determinate drawing width a.k.a velocity)
        // smoothed with the speed of the previous segment
        float _speed = currentPoint.speedFrom(lastPoint);
        // Exponential smoothing with weight 0.2. For example, previous 5 and new 10 give 0.2*10 +
        // 0.8*5 = 6.
        _speed = 0.2f * _speed + (1 - 0.2f) * speed;

        // bezier's control line, the stroke width.
        float strokeWidth = computeStrokeWidth(_speed);

        // Draw to internal canvas
        drawSegment(lastWidth, strokeWidth, _speed);

        // Set last width for width interpolation
        lastWidth = strokeWidth;
        // Set speed for speed calculation in the next line
        speed = _speed;


        postInvalidate();
    }

    private void endStroke(float x, float y) {
        if (lastPoint == null) {
            return;
        }

        olderPoint = lastPoint;
        lastPoint = currentPoint;
        currentPoint = new TouchPoint(x, y, System.currentTimeMillis());

        // The stroke tapers toward width 0, and drawCurve raises each dot to at least 1.
        drawSegment(lastWidth, 0.f, speed);
        // The stroke is over: a later up or move without a down draws nothing.
        lastPoint = null;

        postInvalidate();
    }

    private float computeStrokeWidth(float speed) {
        final float velocityWeight = 1.f;
        // Width falls one unit per unit of speed. For example, pen 8 at speed 3 gives 5. The
        // result can drop below 1 or go negative.
        return penSize - (speed * velocityWeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (signatureBitmap != null) {
            canvas.drawBitmap(signatureBitmap, 0, 0, bitmapPaint);
        }
    }

    private void drawSegment(float startWidth, float endWidth, float speed) {
        // Quadratic Bezier from the midpoint of older/last, through last, to the midpoint of
        // last/current. Consecutive segments therefore meet at midpoints.
        TouchPoint firstMid = midpoint(lastPoint, olderPoint);
        TouchPoint secondMid = midpoint(currentPoint, lastPoint);

        drawCurve(firstMid, lastPoint, secondMid, startWidth, endWidth, speed);
    }

    private float lerp(float a, float b, float alpha) {
        return a + alpha * (b - a);
    }

    private void drawCurve(TouchPoint startPoint, TouchPoint controlPoint, TouchPoint endPoint,
                           float startWidth, float endWidth, float currentSpeed) {
        if (this.drawCanvas == null) {
            // nothing to draw on until the view has been laid out
            return;
        }

        // Step in the Bezier parameter. The default 0.01 gives 100 dots. Speed 5 gives 0.006,
        // about 167 dots. The upper limit of 15 keeps the step at least 0.001; at speed 17 it
        // would be 0 and the loop would never end.
        float alpha = 0.01f;
        if (currentSpeed > 1.6f && currentSpeed < 15.f) {
            alpha = 0.0085f - 0.0005f * currentSpeed;
        }

        // a never reaches 1. The segment's end is drawn as the start of the next one.
        for (float a = 0.f; a < 1.f; a += alpha) {
            float x1 = lerp(startPoint.x, controlPoint.x, a);
            float y1 = lerp(startPoint.y, controlPoint.y, a);

            float x2 = lerp(controlPoint.x, endPoint.x, a);
            float y2 = lerp(controlPoint.y, endPoint.y, a);

            float pointX = lerp(x1, x2, a);
            float pointY = lerp(y1, y2, a);

            float newWidth = startWidth + (endWidth - startWidth) * a;

            // Each dot is at least 1 wide, even when the computed width is zero or negative.
            penPaint.setStrokeWidth(newWidth < 1 ? 1 : newWidth);
            this.drawCanvas.drawPoint(pointX, pointY, penPaint);
        }
    }

    private TouchPoint midpoint(TouchPoint p1, TouchPoint p2) {
        return new TouchPoint(
                (p1.x + p2.x) / 2.0f,
                (p1.y + p2.y) / 2.0f,
                (p1.time + p2.time) / 2
        );
    }

    public Bitmap getSignatureBitmap() {
        if (signatureBitmap != null) {
            return Bitmap.createScaledBitmap(signatureBitmap, signatureBitmap.getWidth(), signatureBitmap.getHeight(), true);
        } else {
            return null;
        }
    }

    /**
     * Null is ignored. The stroke state and stored bounds are left unchanged.
     */
    public void setBitmap(Bitmap allowedSignatureBitmap) {
        if (allowedSignatureBitmap != null) {
            signatureBitmap = allowedSignatureBitmap;
            drawCanvas = new Canvas(signatureBitmap);
            postInvalidate();
        }
    }

    /**
     * True only when every pixel equals the background color. A null bitmap returns false.
     */
    public boolean isBlank() {

        boolean blanksignature = false;
        if (signatureBitmap != null) {
            Bitmap blankBitmap = Bitmap.createBitmap(signatureBitmap.getWidth(), signatureBitmap.getHeight(), signatureBitmap.getConfig());
            Canvas blankCanvasWithBackground = new Canvas(blankBitmap);
            blankCanvasWithBackground.drawColor(backgroundColor);
            blanksignature = signatureBitmap.sameAs(blankBitmap);
        }
        return blanksignature;
    }

    public String getVersionName() {
        return "7.3.1.2";
    }
}
