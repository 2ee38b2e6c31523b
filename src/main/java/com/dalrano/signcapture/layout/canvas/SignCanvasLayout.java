/*
 * Captures a handwritten signature: touch events are drawn as a smoothed path and also recorded as
 * x, y and pressure points, and the drawing can be saved as a PNG cropped to those points.
 * onTouchEvent feeds startTouch, moveTouch and upTouch, which share the last accepted position in
 * mX and mY and extend one Path that onDraw paints. getRecollectedData and trimBitmap read the
 * recorded list, and clearCanvas empties both the list and the path, so a save must crop before it
 * clears.
 */
package com.dalrano.signcapture.layout.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrano.signcapture.constants.SignCaptureConstants;
import com.dalrano.signcapture.constants.SignCaptureDirectoryConstants;
import com.dalrano.signcapture.constants.SignErrorMessageConstants;
import com.dalrano.signcapture.dto.SignDataPointDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SignCanvasLayout extends View {

	/**
	 * Minimum movement in pixels, on either axis, before a move event extends the path.
	 */
	private static final float          TOLERANCE     = 5;
	private static final String         LOGGER_TAG    = SignCanvasLayout.class.getSimpleName();

	private float                       mX;
	private float                       mY;
	private Path                        mPath;
	private Paint                       mPaint;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Every touch event's point, in order, since construction or the last clear; the crop bounds
	 * come from it.
	 */
	private List<SignDataPointDTO>      recollectedData;

	public SignCanvasLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4);

		recollectedData = new ArrayList<>();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float eventX = event.getX();
		float eventY = event.getY();
		float pressure = event.getPressure();
		// The point is recorded before the action is checked, so down, move, up and any other
		// action each add one entry.
		SignDataPointDTO point = new SignDataPointDTO();
		point.setxCoordinate(eventX);
		point.setyCoordinate(eventY);
		point.setPressure(pressure);

		recollectedData.add(point);

		Log.d(LOGGER_TAG, "onTouchEvent x[" + eventX + "] : y[" + eventY + "] : pressure[" + pressure + "]");
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(eventX, eventY);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				moveTouch(eventX, eventY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				upTouch();
				invalidate();
				break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}
	
	public List<SignDataPointDTO> getRecollectedData() {
	    // A copy, so later clears or new touches do not change the list a caller holds; the point
	    // objects themselves are shared.
	    return new ArrayList<>(recollectedData);
	}
	
	public void clearCanvas(){
	    mPath.reset();
	    invalidate();
	    resetRecollectedData();
	}
	
	/**
	 * Returns the path of the saved file, or null if any step of the save fails.
	 */
	public File saveCanvasImage(String signId){
		File imagePath = null;
		FileOutputStream fos = null;

		try {
			setDrawingCacheEnabled(true);

			File directory = new File(Environment.getExternalStorageDirectory() + SignCaptureDirectoryConstants.SEGURI_DATA);
			// Example: signId A1 gives SignCapture_A1.png under /DalraNo/ on external storage;
			// nothing here creates that directory, so if it is missing the stream throws and the
			// method returns null.
			imagePath = new File(directory,SignCaptureConstants.IMAGE_PREFIX + signId + SignCaptureConstants.IMAGE_PNG_EXTENSION );
			fos = new FileOutputStream(imagePath);
			// The crop must run before clearCanvas, which empties the points it measures.
			Bitmap scaledBitmap = trimBitmap(save(this));
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, SignCaptureConstants.QUALITY_NUMBER, fos);
			fos.close();
			setDrawingCacheEnabled(false);

			clearCanvas();
			
		} catch (Exception e) {
			// Any failure is logged, the stream closed and no path returned.
			Log.e(LOGGER_TAG, SignErrorMessageConstants.ERROR_IMAGE_CREATION, e);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
			imagePath = null;
		}
		
		return imagePath;
	}

	private Bitmap save(View sign) {

		// The bitmap has the view's own size, so touch coordinates map directly to its pixels.
		Bitmap b = Bitmap.createBitmap( sign.getWidth(), sign.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		sign.draw(c);
		return b;
	}

	private void startTouch(float eventX, float eventY) {
		mPath.moveTo(eventX, eventY);
		mX = eventX;
		mY = eventY;
	}

	private void moveTouch(float eventX, float eventY) {
		// Example with y unchanged: if the last point is at x 10, a move to 13 is ignored (3 < 5),
		// while a move to 20 adds a curve with control x 10 ending at the midpoint 15, and 20
		// becomes the last point.
		float dx = Math.abs(eventX - mX);
		float dy = Math.abs(eventY - mY);

		if (dx >= TOLERANCE || dy >= TOLERANCE) {
			mPath.quadTo(mX, mY, (eventX + mX) / 2, (eventY + mY) / 2);
			mX = eventX;
			mY = eventY;

		}
	}

	private void upTouch() {
		// Each curve ends halfway to the last accepted point, so this line finishes the stroke at
		// that point.
		mPath.lineTo(mX, mY);
	}
	
	private void resetRecollectedData() {
	    recollectedData.clear();
	}
	
	private Bitmap trimBitmap(Bitmap sourceBitmap) {
        
        // Starting at 0 keeps the maximum from going below 0, and the minimum starts from that
        // maximum; rounding turns 10.4 and 50.6 into 10 and 51.
        int MAX_X_VALUE = 0;
        for(SignDataPointDTO coordinate :recollectedData) {
            if(coordinate.getxCoordinate() > MAX_X_VALUE){
                MAX_X_VALUE =  Math.round(coordinate.getxCoordinate());
            }
        }
        int MIN_X_VALUE = MAX_X_VALUE;
        for(SignDataPointDTO coordinate :recollectedData) {
            if(coordinate.getxCoordinate() < MIN_X_VALUE){
                MIN_X_VALUE =  Math.round(coordinate.getxCoordinate());
            }
        }//Fin Max y min x

        int MAX_Y_VALUE = 0;
        for(SignDataPointDTO coordinate :recollectedData) {
            if(coordinate.getyCoordinate() > MAX_Y_VALUE){
                MAX_Y_VALUE =  Math.round(coordinate.getyCoordinate());
            }
        }
        int MIN_Y_VALUE = MAX_Y_VALUE;
        for(SignDataPointDTO coordinate :recollectedData) {
            if(coordinate.getyCoordinate() < MIN_Y_VALUE){
                MIN_Y_VALUE =  Math.round(coordinate.getyCoordinate());
            }
        }//Fin de Max y min y
        
        //Recorta la imagen, mandandole primero un bitmap original(sourceBitmap), luego le mandas
        //las coordenadas en x y y, del acuadrado que se desea generar apartir de las coordenadas originales
        //y finalmente los valores de altura y anchura que se desean.
        // The crop is kept inside the bitmap and at least one pixel wide and high, so strokes
        // dragged past the edges and single taps still give an image.
        MIN_X_VALUE = Math.max(0, Math.min(MIN_X_VALUE, sourceBitmap.getWidth() - 1));
        MIN_Y_VALUE = Math.max(0, Math.min(MIN_Y_VALUE, sourceBitmap.getHeight() - 1));
        // Example on a 200-pixel-wide bitmap: a minimum x of 300 becomes 199 and the maximum
        // becomes 200, giving a width of one pixel; a single tap at x 10 gives the range 10 to 11.
        MAX_X_VALUE = Math.min(Math.max(MAX_X_VALUE, MIN_X_VALUE + 1), sourceBitmap.getWidth());
        MAX_Y_VALUE = Math.min(Math.max(MAX_Y_VALUE, MIN_Y_VALUE + 1), sourceBitmap.getHeight());
        return Bitmap.createBitmap(sourceBitmap,MIN_X_VALUE,MIN_Y_VALUE,MAX_X_VALUE-MIN_X_VALUE,MAX_Y_VALUE-MIN_Y_VALUE);
    }
}
