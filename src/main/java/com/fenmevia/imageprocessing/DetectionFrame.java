package com.fenmevia.imageprocessing;

import org.opencv.core.Mat;

/**
 * A camera frame that passed the light, focus and glare checks: the crop, its quarter-size light
 * image and the three scores.
 */
public class DetectionFrame {

    public final Mat crop;
    public final Mat lightImage;
    public final int focus;
    public final int light;
    public final double glare;

    public DetectionFrame(Mat crop, Mat lightImage, int focus, int light, double glare) {
        this.crop = crop;
        this.lightImage = lightImage;
        this.focus = focus;
        this.light = light;
        this.glare = glare;
    }
}
