package com.fenmevia.facedetection.mlkit;

/**
 * Where the last drawn face stands: the nose's offset from the face box's centre, in percent of
 * the box (text with two decimals), and whether a contour point fell in the frame's margin.
 */
public class FacePosition {

    public static String horizontalDeviation = "";
    public static String verticalDeviation = "";
    public static boolean outsideFrame = true;
}
