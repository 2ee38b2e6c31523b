package com.fenmevia.acquisitionapp.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenmevia.common.AppState;
import com.fenmevia.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Image files of the current acquisition, in sub-folders of the SDK's storage root, and the
 * OpenCV image helpers of the card screens.
 */
public class ImageFileStore {

    public static final String DEFAULT_KEY = "encoded";
    public static final String TRANSFORM_MODE = "transformed";
    /** A pixel at or above this value counts as glare. */
    private static final int GLARE_LEVEL = 250;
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
     * A copy of the last image saved in subDir; its path, or null.
     */
    public static String copyImage(String subDir) {
        String last = lastSaved.get(subDir);
        if (last == null) {
            return null;
        }
        File file = newFile(subDir, ".jpg");
        try {
            Files.copy(new File(last).toPath(), file.toPath());
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String transformImage(String path, String mode) {
        return encode(path, mode);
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

    public static void release(Mat mat) {
        if (mat != null) {
            mat.release();
        }
    }

    public static void releaseMat(Mat mat) {
        release(mat);
    }

    public static void releaseMats(Vector<Mat> mats) {
        for (Mat mat : mats) {
            release(mat);
        }
        mats.clear();
    }

    /**
     * Turns the Mat in place by the Core.ROTATE_* code and returns it.
     */
    public static Mat rotate(Mat mat, int code) {
        Mat turned = new Mat();
        Core.rotate(mat, turned, code);
        turned.copyTo(mat);
        turned.release();
        return mat;
    }

    public static Bitmap toBitmap(Mat mat) {
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        return bitmap;
    }

    /** The mean of a one-channel image. */
    public static int computeLightScore(Mat channel) {
        return (int) Core.mean(channel).val[0];
    }

    /** The variance of the Laplacian of a one-channel image: higher is sharper. */
    public static int computeFocusScore(Mat channel) {
        Mat laplacian = new Mat();
        Imgproc.Laplacian(channel, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, deviation);
        double sigma = deviation.get(0, 0)[0];
        releaseMats(new Vector<Mat>(Arrays.asList(laplacian, mean, deviation)));
        return (int) (sigma * sigma);
    }

    /** The percentage of near-white pixels of a one-channel image. */
    public static double measureGlare(Mat channel, int lightMean, int focusVariance) {
        Mat white = new Mat();
        Core.compare(channel, new Scalar(GLARE_LEVEL), white, Core.CMP_GE);
        double percent = Core.countNonZero(white) * 100.0 / channel.total();
        white.release();
        return percent;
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
