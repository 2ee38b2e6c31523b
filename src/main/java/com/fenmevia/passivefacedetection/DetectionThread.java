package com.fenmevia.passivefacedetection;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scores the image files submitted to it with its TfLiteProcessor, one at a time on its own
 * thread, and hands each score back by the index it was submitted with. After each score it tells
 * the callback, which checks whether the session has finished.
 */
public class DetectionThread extends Thread {

    interface DetectionCallback {
        void onResultReady(int index, float score);

        void onResultReadyForFaceData(int index, float score);

        void onFinished();
    }

    private static class Submission {
        final String path;
        final int index;

        Submission(String path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    private final TfLiteProcessor processor;
    private final DetectionCallback callback;
    private final boolean faceData;
    private final LinkedBlockingQueue<Submission> submissions = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    /**
     * faceData: scores go to onResultReadyForFaceData (the debug frames) instead of onResultReady.
     */
    public DetectionThread(TfLiteProcessor processor, DetectionCallback callback, boolean faceData) {
        this.processor = processor;
        this.callback = callback;
        this.faceData = faceData;
    }

    public void submitFrame(String path, int index) {
        submissions.offer(new Submission(path, index));
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            Submission next;
            try {
                next = submissions.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (next == null) {
                continue;
            }
            float score = processor.classify(next.path);
            if (faceData) {
                callback.onResultReadyForFaceData(next.index, score);
            } else {
                callback.onResultReady(next.index, score);
            }
            callback.onFinished();
        }
    }
}
