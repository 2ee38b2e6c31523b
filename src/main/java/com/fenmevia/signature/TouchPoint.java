package com.fenmevia.signature;

/**
 * One touch sample of SignatureView: position and the time it was taken, in milliseconds.
 */
public class TouchPoint {

    public final float x;
    public final float y;
    public final long time;

    public TouchPoint(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    /**
     * Pixels per millisecond travelled from start to this point; 0 when no time has passed.
     */
    public float speedFrom(TouchPoint start) {
        long elapsed = time - start.time;
        if (elapsed <= 0) {
            return 0f;
        }
        return (float) Math.hypot(x - start.x, y - start.y) / elapsed;
    }
}
