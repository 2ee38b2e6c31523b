package com.fenmevia.facedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.InputStream;

/**
 * An image view that plays a GIF over its image: setGifStream starts the animation, and
 * setImageResource shows a step image beneath it (alone when no GIF plays).
 */
public class GifDecoderView extends AppCompatImageView {

    private Movie movie;
    private long movieStart;

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A stream that is null or not a GIF leaves the view showing its image. */
    public void setGifStream(InputStream stream) {
        movie = stream == null ? null : Movie.decodeStream(stream);
        movieStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - movieStart) % duration));
        float scale = Math.min((float) getWidth() / Math.max(1, movie.width()), (float) getHeight() / Math.max(1, movie.height()));
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
