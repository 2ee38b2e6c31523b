package com.fenmevia.passivefacedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The oval the face has to fill: the area outside it is painted with paint, and its outline with
 * color (green while the face is good, grey otherwise).
 */
public class OvalView extends View {

    private static final float OUTLINE_WIDTH = 6f;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF bounds;
    public int color = Color.GRAY;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OvalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(OUTLINE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null) {
            return;
        }
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addOval(bounds, Path.Direction.CW);
        canvas.drawPath(outside, paint);
        outlinePaint.setColor(color);
        canvas.drawOval(bounds, outlinePaint);
    }
}
