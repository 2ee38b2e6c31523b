package com.fenmevia.imageprocessing;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Frames waiting for the detection thread.
 */
public class FrameQueue {

    private final LinkedBlockingQueue<DetectionFrame> frames = new LinkedBlockingQueue<>();
    private volatile boolean stopped = false;

    public void add(DetectionFrame frame) {
        if (!stopped) {
            frames.offer(frame);
        }
    }

    /**
     * Waits for the next frame; null once the queue is stopped.
     */
    public DetectionFrame take() throws InterruptedException {
        while (!stopped) {
            DetectionFrame frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    public void stop() {
        stopped = true;
        frames.clear();
    }
}
