/*
 * Stand-in for MPAndroidChart (com.github.mikephil:MPAndroidChart, not served by the registries
 * this build reaches): only the members this project calls. A renderer: it keeps what it is given.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }
}
