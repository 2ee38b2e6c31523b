package com.fenmevia.acquisitionapp.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenmevia.common.AppState;
import com.fenmevia.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Image files of the current acquisition, in sub-folders of the SDK's storage root.
 */
public class ImageFileStore {

    public static final String DEFAULT_KEY = "encoded";
    private static final int COMPRESS_QUALITY = 80;
    private static final Map<String, String> lastSaved = new HashMap<>();

    /**
     * Saves the bitmap as a JPEG in subDir and returns its path; null when it could not be saved.
     */
    public static String saveBitmap(Bitmap bitmap, String subDir) {
        File file = newFile(subDir, ".jpg");
        if (!write(bitmap, 100, file)) {
            return null;
        }
        lastSaved.put(subDir, file.getPath());
        return file.getPath();
    }

    /**
     * A smaller JPEG of the last image saved in subDir; its path, or null.
     */
    public static String compressImage(String subDir) {
        Bitmap bitmap = BitmapFactory.decodeFile(lastSaved.get(subDir));
        File file = newFile(subDir, ".jpg");
        return bitmap != null && write(bitmap, COMPRESS_QUALITY, file) ? file.getPath() : null;
    }

    /**
     * A file under key holding the source file's bytes as Base64 text; its path. A source that
     * names no file is already text and is returned as it is.
     */
    public static String encode(String source, String key) {
        if (!FileUtils.fileExists(source)) {
            return source;
        }
        File file = newFile(key, ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.encode(FileUtils.readBytes(new File(source)), Base64.NO_WRAP));
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    private static File newFile(String subDir, String extension) {
        File folder = new File(AppState.storageRoot, subDir);
        folder.mkdirs();
        return new File(folder, "IMG_" + System.nanoTime() + extension);
    }

    private static boolean write(Bitmap bitmap, int quality, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
