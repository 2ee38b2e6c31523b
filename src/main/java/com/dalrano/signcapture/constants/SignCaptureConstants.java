/*
 * Fixed values for saved signature images: the PNG compression quality, and the file name prefix
 * and extension.
 */
package com.dalrano.signcapture.constants;

/**
 * 
 * Signature Capture Constants
 *
 */
public class SignCaptureConstants {

    public static final int QUALITY_NUMBER = 100;
    public static final String IMAGE_PREFIX = "SignCapture_";
    public static final String IMAGE_PNG_EXTENSION = ".png";

}
