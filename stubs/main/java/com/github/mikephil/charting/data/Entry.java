/*
 * Stand-in for MPAndroidChart (com.github.mikephil:MPAndroidChart, not served by the registries
 * this build reaches): only the members this project calls. A renderer: it keeps what it is given.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
