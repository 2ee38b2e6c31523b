/*
 * Runs a real-or-spoof TensorFlow Lite model on image files. The constructor loads the model from
 * bytes and sizes the output from the lines of the realspoof.txt asset. classify decodes a file,
 * scales it to 224 by 224, writes it as normalized floats through fillBuffer and putPixel, and
 * feeds one or two inputs depending on the model. The returned score is the first output value.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class TfLiteProcessor {

	static String logTag = "TfLiteProcessor";

    private final Interpreter.Options options = new Interpreter.Options();
    protected Interpreter interpreter;
    /**
     * Holds 224 × 224 = 50176 ARGB pixels, so fillBuffer expects bitmaps already scaled to the
     * input size.
     */
    private final int[] pixels = new int[getInputWidth() * getInputHeight()];
    protected ByteBuffer inputBuffer = null;
    protected ByteBuffer cropInputBuffer = null;
    private List<String> labels;
    private float[][] outputScores = null;
    /**
     * Written by the download tasks with the algorithm name from the server response.
     */
    public static String lastResult = "";

	/**
	 * Static, so it switches the channel order for every instance at once.
	 */
	public static boolean channelSwap = false;
    public TfLiteProcessor(Activity activity, byte[] realspoofModelBytes) throws IOException
    {
        options.setNumThreads(4);

		// With null bytes no interpreter is created and classify skips inference.
		if(realspoofModelBytes != null)
        {
			Log.d(logTag,"Loading downloaded model");
			ByteBuffer modelByteBuffer = ByteBuffer.allocateDirect(realspoofModelBytes.length);
			modelByteBuffer.order(ByteOrder.nativeOrder());
			modelByteBuffer.put(realspoofModelBytes);
			interpreter = new Interpreter(modelByteBuffer, options);
        }

        labels = loadLabels(activity);
        // One row holding a score for each label line.
        outputScores = new float[1][labels.size()];
        
        //create byte buffer
        inputBuffer = ByteBuffer.allocateDirect(1 * getInputWidth() * getInputHeight() * 3 * 4);
        inputBuffer.order(ByteOrder.nativeOrder());

        // Same size as inputBuffer: 1 × 224 × 224 × 3 channels × 4 bytes per float = 602112 bytes.
        cropInputBuffer = ByteBuffer.allocateDirect(1 * getInputWidth() * getInputHeight() * 3 * 4);
        cropInputBuffer.order(ByteOrder.nativeOrder());

    }

	public float classify(String image)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(image, options);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, getInputWidth(), getInputHeight(), true);
			// createScaledBitmap may return the source itself when it already has the target size
			if(scaledBitmap != bitmap)
			{
				bitmap.recycle();
			}
			fillBuffer(scaledBitmap, this.inputBuffer);
			scaledBitmap.recycle();
			// When interpreter is null, outputScores is returned as it stands: zeros before any
			// run, or the scores of the last run.
			if(interpreter != null)
			{
				// A model with one input gets only the scaled image; otherwise a second input is
				// built from the face crop file next to it.
				if(interpreter.getInputTensorCount() == 1)
				{
					interpreter.run(this.inputBuffer, outputScores);
				}
				else
				{
					// Every .jpg in the path is replaced, so photo.jpg becomes photo-facecrop.jpg.
					String faceCropPath = image.replace(".jpg", "-facecrop.jpg");
					Bitmap faceCropBitmap = BitmapFactory.decodeFile(faceCropPath, options);
					Bitmap scaledFaceCropBitmap = Bitmap.createScaledBitmap(faceCropBitmap, getInputWidth(), getInputHeight(), true);
					if(scaledFaceCropBitmap != faceCropBitmap)
					{
						faceCropBitmap.recycle();
					}
					fillBuffer(scaledFaceCropBitmap, this.cropInputBuffer);
					scaledFaceCropBitmap.recycle();
					Object[] input = new Object[]{this.inputBuffer, this.cropInputBuffer};
					Map<Integer, Object> output = new HashMap<>();
					// Output tensor 0 is written into outputScores, the same array the
					// single-input path fills.
					output.put(0, outputScores);
					interpreter.runForMultipleInputsOutputs(input, output);
				}
			}
		}
		catch (Exception ex)
		{
			// An image that can't be read or run gives -1, the score of an unscored sample, not a
			// score left by an earlier image.
			return -1;
		}
		// Returns only the first label's score.
		return outputScores[0][0];
	}

    protected void fillBuffer(Bitmap bitmap, ByteBuffer inputBuffer) {
        if (inputBuffer == null) {
            return;
        }
        // Rewinding resets the position so each image overwrites the buffer from the start instead
        // of running past its end.
        inputBuffer.rewind();
        
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int pixel = 0;
		long startTime = SystemClock.uptimeMillis();
		// The counter reads pixels in storage order, so each of the 50176 pixels is written once
		// whatever the loop names suggest.
		for (int i = 0; i < getInputWidth(); ++i) {
			for (int j = 0; j < getInputHeight(); ++j) {
				final int val = pixels[pixel++];
				putPixel(val, inputBuffer);
			}
		}
		long endTime = SystemClock.uptimeMillis();
		Log.v(logTag, "Timecost to put values into ByteBuffer: " + (endTime - startTime));
		
	}

    protected void putPixel(int val, ByteBuffer inputBuffer)
	{
		if(channelSwap)
		{
			// Each channel maps from 0..255 to -1..1: 0 gives -1, 255 gives 1, and the midpoint
			// 127.5 would give 0.
			inputBuffer.putFloat((((val) & 0xFF) - 127.5f) / 127.5f);//B
			inputBuffer.putFloat((((val >> 8) & 0xFF) - 127.5f) / 127.5f);//G
			inputBuffer.putFloat((((val >> 16) & 0xFF) - 127.5f) / 127.5f);//R
		}
		else
		{
			inputBuffer.putFloat((((val >> 16) & 0xFF) - 127.5f) / 127.5f);//R
			inputBuffer.putFloat((((val >> 8) & 0xFF) - 127.5f) / 127.5f);//G
			inputBuffer.putFloat((((val) & 0xFF) - 127.5f) / 127.5f);//B
		}


	}

    /**
     * After close, classify skips inference until a new instance is built.
     */
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }

    public int getInputWidth() {
        return 224;
    }

    public int getInputHeight() {
        return 224;
    }

    private List<String> loadLabels(Activity activity) throws IOException {
        
        List<String> labels = new ArrayList<String>();
        // Each line, empty ones included, becomes one label, and the label count sets the width of
        // the output array.
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("realspoof.txt")));
        String name = "";

        while ((name = reader.readLine()) != null)
        {
            labels.add(name);
        }
        reader.close();
        return labels;
    }

	public static String getLastResult() {
		return lastResult;
	}
}
