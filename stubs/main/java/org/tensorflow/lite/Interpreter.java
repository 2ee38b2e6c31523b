/*
 * Stand-in for the TensorFlow Lite Interpreter (org.tensorflow:tensorflow-lite; its native library
 * loads only on Android). An engine: it runs no model. Like the real one it refuses a buffer that
 * is not a TensorFlow Lite model (no file identifier "TFL3" at bytes 4..7). Its rule for a score:
 * the model has one input, an image as float R, G, B triples in -1..1; the first output value is
 * the mean red level of the image, as 0..1, and the second is one less that.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Interpreter {

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        byte[] identifier = new byte[4];
        if (model.capacity() < 8) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        for (int i = 0; i < 4; i++) {
            identifier[i] = model.get(4 + i);
        }
        if (!"TFL3".equals(new String(identifier, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
    }

    public int getInputTensorCount() {
        return 1;
    }

    public void run(Object input, Object output) {
        ByteBuffer bytes = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
        bytes.rewind();
        FloatBuffer image = bytes.asFloatBuffer();
        double red = 0;
        int pixels = image.remaining() / 3;
        for (int i = 0; i < pixels; i++) {
            red += image.get(i * 3);
        }
        float score = (float) ((red / pixels + 1) / 2);
        float[] scores = ((float[][]) output)[0];
        scores[0] = score;
        if (scores.length > 1) {
            scores[1] = 1 - score;
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        run(inputs[0], outputs.get(0));
    }

    public void close() {
    }
}
