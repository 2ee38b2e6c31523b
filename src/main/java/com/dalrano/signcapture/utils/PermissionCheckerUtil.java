/*
 * Asks for write access to external storage when it is not granted yet, then creates the signature
 * folder under the external storage root.
 */
package com.dalrano.signcapture.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalrano.signcapture.constants.SignCaptureDirectoryConstants;

import java.io.File;

/**
 * Storage permission and the folder the signature images are saved in.
 */
public class PermissionCheckerUtil {

	/**
	 * Request code passed to requestPermissions; the activity's permission result callback
	 * receives this value.
	 */
	private static final int STORAGE_PERMISSION_REQUEST = 1;

	public static void checkPermissionAndDirectory(Activity activity, Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
		}
		// Runs straight after the request, whose answer comes back asynchronously, so the folder
		// is created whether or not the user has answered yet; mkdirs signals failure only by
		// returning false.
		new File(Environment.getExternalStorageDirectory() + SignCaptureDirectoryConstants.SEGURI_DATA).mkdirs();
	}
}
