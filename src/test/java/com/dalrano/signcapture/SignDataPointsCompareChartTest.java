/*
 * Checks how SignDataPointsCompareChart scales its two series. Each series is mapped from its own
 * minimum and maximum to 0 through 100, and a later call replaces the earlier data.
 */
package com.dalrano.signcapture;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.dalrano.signcapture.chart.SignDataPointsCompareChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignDataPointsCompareChartTest {

    @Test
    public void eachSeriesIsScaledByItsOwnRange() {
        SignDataPointsCompareChart chart = new SignDataPointsCompareChart(RuntimeEnvironment.getApplication());
        // First series 2,5,3: minimum 2, maximum 5, range 3. Second series 10,30,20: range 20.
        chart.setChartData(new float[]{2, 5, 3}, new float[]{10, 30, 20}, "7");

        ILineDataSet first = chart.getData().getDataSetByIndex(0);
        // The label is a fixed prefix followed by the third argument.
        assertEquals("Primera Captura 7", first.getLabel());
        assertEquals(ColorTemplate.getHoloBlue(), first.getColor());
        // (2-2)/3*100 = 0, (5-2)/3*100 = 100 and (3-2)/3*100 ≈ 33.33. The x value is the entry's
        // index.
        assertEquals(0f, first.getEntryForIndex(0).getY(), 0.01f);
        assertEquals(100f, first.getEntryForIndex(1).getY(), 0.01f);
        assertEquals(33.33f, first.getEntryForIndex(2).getY(), 0.01f);
        assertEquals(2f, first.getEntryForIndex(2).getX(), 0f);

        ILineDataSet second = chart.getData().getDataSetByIndex(1);
        assertEquals("Segunda Captura 7", second.getLabel());
        assertEquals(Color.RED, second.getColor());
        // (20-10)/20*100 = 50, scaled by the second series' own range, not the first's.
        assertEquals(50f, second.getEntryForIndex(2).getY(), 0.01f);
    }

    @Test
    public void aLaterCallTakesItsOwnRangeAndAFlatSeriesLiesAtZero() {
        SignDataPointsCompareChart chart = new SignDataPointsCompareChart(RuntimeEnvironment.getApplication());
        chart.setChartData(new float[]{2, 5, 3}, new float[]{10, 30, 20}, "7");
        // For -3 and -1, the maximum -1 maps to 100, so negative values scale the same way.
        chart.setChartData(new float[]{1, 2}, new float[]{-3, -1}, "8");
        assertEquals(100f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0.01f);
        assertEquals(100f, chart.getData().getDataSetByIndex(1).getEntryForIndex(1).getY(), 0.01f);

        // A flat series such as 4,4, or one with a single value such as 6, has zero range, and
        // every point lies at 0.
        chart.setChartData(new float[]{4, 4}, new float[]{6}, "9");
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getEntryForIndex(1).getY(), 0f);
        assertEquals(0f, chart.getData().getDataSetByIndex(1).getEntryForIndex(0).getY(), 0f);
    }
}
