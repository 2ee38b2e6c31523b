package com.fenmevia.common;

import android.hardware.Camera;

public class CameraUtils {

    /**
     * Whether the camera screens ask for the highest sensor sensitivity.
     */
    public static boolean highSensitivity = false;

    /**
     * The id of the first back-facing camera, -1 if there is none.
     */
    public static int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return -1;
    }
}
