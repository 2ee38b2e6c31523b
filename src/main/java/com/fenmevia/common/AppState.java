/*
 * Process-wide static state for one SDK session: the last status code, the debug flag, and the
 * storage and model paths that init fills.
 */
package com.fenmevia.common;

import android.content.Context;

import com.fenmevia.client.ResponseStatusCode;

import java.io.File;

/**
 * State shared by the screens and tasks of one SDK session.
 */
public class AppState {

    public static ResponseStatusCode statusCode;
    public static boolean debugMode;
    public static String storageRoot = "";
    public static String filesRoot = "";
    public static String modelFolder = "PassiveFaceTrainingModel";
    public static String modelFolderName = "";
    public static String modelFileName = "model.tflite";

    public static void init(Context context) {
        File external = context.getExternalFilesDir(null);
        // Uses app-specific external storage and falls back to internal files when
        // getExternalFilesDir returns null.
        storageRoot = (external != null ? external : context.getFilesDir()).getAbsolutePath();
        // Ends with a separator so a folder name can be appended directly.
        filesRoot = context.getFilesDir().getAbsolutePath() + File.separator;
    }
}
