package com.dalrano.signcapture.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

/**
 * Line chart that overlays two signature series, each scaled into 0..100 using its own minimum and
 * maximum.
 */
public class SignDataPointsCompareChart extends LineChart {

	private float minValueInFirstData;
	private float maxValueInFirstData;
	private float minValueInSecondData;
	private float maxValueInSecondData;
	private int captureFlag=0;
	protected Typeface mTfLight;

	public SignDataPointsCompareChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUpChartStyle(context);
	}

	public SignDataPointsCompareChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpChartStyle(context);
	}

	public SignDataPointsCompareChart(Context context) {
		super(context);
		setUpChartStyle(context);
	}

	private void setUpChartStyle(Context context) {
		mTfLight = Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf");

		getDescription().setEnabled(false);

		// enable touch gestures
		setTouchEnabled(true);

		// set the dragging friction coefficient - 1 indicating the chart will never come to rest
		setDragDecelerationFrictionCoef(0.9f);

		// enable dragging
		setDragEnabled(true);
		// enable scaling
		setScaleEnabled(true);

		// if disabled, the highlight marker is drawn only when tapping on a
		// value
		setHighlightPerDragEnabled(true);

		// no grid background
		setDrawGridBackground(false);

		// enable pinch zooming to avoid scaling x and y axis separately
		setPinchZoom(true);

		// set an alternative background color
		setBackgroundColor(Color.parseColor("#252120"));

	}

	public void setChartData(float[] values, float[] versusValues,String signId) {

		// Bounds must be known before normalising; each series gets its own range so both fit the
		// same 0..100 axis.
		setFirstMinAndMaxValue(values);
		setSecondMinAndMaxValue(versusValues);

		LineDataSet set1 = normalizeAndSetDataChart(values, minValueInFirstData, maxValueInFirstData,signId);
		// Call order matters: the first call is labelled and coloured as the first capture and the
		// second as the second capture, which also resets captureFlag to 0.
		LineDataSet set2 = normalizeAndSetDataChart(versusValues, minValueInSecondData, maxValueInSecondData,signId);

		ArrayList<ILineDataSet> arrayDataSet = new ArrayList<>();
		arrayDataSet.add(set1); // add the datasets
		arrayDataSet.add(set2); // add the datasets

		LineData data = new LineData(arrayDataSet);
		data.setValueTextColor(Color.parseColor("#e6e8ed"));
		data.setValueTextSize(9f);

		setData(data);
		show();

	}

	private void show(){
		// Called after setData, since the legend and axes only exist once data is set.
		animateX(2500);

		// get the legend (only possible after setting data)
		Legend l = getLegend();
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(mTfLight);
		l.setTextSize(11f);
		l.setTextColor(Color.parseColor("#e6e8ed"));
		l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
		l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
		l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
		l.setDrawInside(false);

		XAxis xAxis = getXAxis();
		xAxis.setTypeface(mTfLight);
		xAxis.setTextSize(11f);
		xAxis.setTextColor(Color.parseColor("#e6e8ed"));
		xAxis.setDrawGridLines(false);
		xAxis.setDrawAxisLine(false);

		YAxis leftAxis = getAxisLeft();
		leftAxis.setTypeface(mTfLight);
		leftAxis.setTextColor(Color.parseColor("#e6e8ed"));
		// Fixed at 0..100 to match the range produced by normalizeValues.
		leftAxis.setAxisMaximum(100f);
		leftAxis.setAxisMinimum(0f);
		leftAxis.setDrawGridLines(true);
		leftAxis.setGranularityEnabled(true);

		YAxis rightAxis = getAxisRight();
		rightAxis.setTypeface(mTfLight);
		rightAxis.setTextColor(Color.parseColor("#e6e8ed"));
		rightAxis.setAxisMaximum(100f);
		rightAxis.setAxisMinimum(0f);
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawZeroLine(false);
		rightAxis.setGranularityEnabled(false);
	}

	private LineDataSet normalizeAndSetDataChart(float [] values,float minValue,float maxValue,String signatureId){

		ArrayList<Entry> normalizedData =new ArrayList<>();
		String signatureName ="";
		int signatureColor=0;

		// the first call of a pair draws the first capture, the next one the second capture
		if(captureFlag==0){
			signatureName = "Primera Captura " + signatureId;
			signatureColor = ColorTemplate.getHoloBlue();
			captureFlag++;
		}else{
			signatureName= "Segunda Captura " + signatureId;
			signatureColor = Color.RED;
			captureFlag = 0;
		}

		// The x value is the sample index, so both series line up point by point.
		int xAxe=0;
		for (float yAxe:values) {
			normalizedData.add(new Entry(xAxe, normalizeValues(yAxe,minValue,maxValue)));
			xAxe++;
		}
		LineDataSet lineDataSet = new LineDataSet(normalizedData,signatureName);
		lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet.setColor(signatureColor);
		lineDataSet.setCircleColor(Color.parseColor("#e6e8ed"));
		lineDataSet.setLineWidth(2f);
		lineDataSet.setCircleRadius(3f);
		lineDataSet.setFillAlpha(65);
		lineDataSet.setFillColor(signatureColor);
		lineDataSet.setHighLightColor(Color.rgb(244, 117, 117));
		lineDataSet.setDrawCircleHole(false);

		return lineDataSet;
	}

	private void  setFirstMinAndMaxValue(float [] values){
		// The maximum starts below any value, so each call takes the range of its own values.
		// Example: a call with {2, 5, 3} gives max 5 and min 2.
		float maxValue = -Float.MAX_VALUE;
		for (float number : values) {
			if(number > maxValue){
				maxValue = number;
			}
		}
		this.maxValueInFirstData = maxValue;
		// The minimum scan starts from the maximum, so any value in the array can become the
		// minimum.
		float minValue = this.maxValueInFirstData;

		for (float number : values) {
			if(number < minValue){
				minValue = number;
			}
		}

		this.minValueInFirstData  = minValue;
	}

	private void setSecondMinAndMaxValue(float [] values){
		// This uses the same rule as the first series, but with its own stored bounds.
		float maxValue = -Float.MAX_VALUE;
		for (float number : values) {
			if(number > maxValue){
				maxValue = number;
			}
		}

		this.maxValueInSecondData = maxValue;
		float minValue = this.maxValueInSecondData;

		for (float number : values) {
			if(number < minValue){
				minValue = number;
			}
		}

		this.minValueInSecondData = minValue;
	}


	// scales a value into the 0..100 range given by min and max
	private float normalizeValues(float value,float min,float max){
		// Example: with min 2 and max 5, the value 3 becomes (1 / 3) * 100 = 33.3. A series
		// whose values are all equal has no range and lies at 0.
		return max == min ? 0 : ((value - min)/(max-min))*100;
	}

}
