/*
 * Runs camera frames, held as NV21 byte buffers, through an asynchronous detector one at a time,
 * and keeps only the newest frame that arrives while a detection runs. processFrame stores each
 * frame as pending and starts it when nothing is active. processPending moves the pending frame to
 * active and hands it to convertAndProcess, which builds the detector image and an upright RGBA
 * bitmap copy. When the detector's task succeeds or fails, the callback reports to the subclass
 * and calls processPending again. That either starts the frame that waited or clears the active
 * slot. The four frame fields are only touched inside the two synchronized methods.
 */
package com.fenmevia.facedetection.mlkit;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import com.fenmevia.acquisitionapp.common.ImageFileStore;
import com.fenmevia.common.AdditionalDataBuilder;

import java.nio.ByteBuffer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public abstract class BaseFrameProcessor<T> implements VisionFrameProcessor {
    // Frame currently being processed.
    @GuardedBy("this") private ByteBuffer activeBuffer;
    @GuardedBy("this") private FrameMetadata activeInfo;

    // Latest frame waiting for the current one to finish.
    @GuardedBy("this") private ByteBuffer pendingBuffer;
    @GuardedBy("this") private FrameMetadata pendingInfo;

    @Override
    public synchronized void processFrame(ByteBuffer data, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        // A newer frame replaces any pending one that has not started, so of the frames that
        // arrive during a long detection only the last is kept.
        this.pendingBuffer = data;
        this.pendingInfo = metadata;
        // Both fields are null only before the first frame or after a detection ended with nothing
        // pending; otherwise the detector callback will pick this frame up.
        if (null == this.activeBuffer && null == this.activeInfo) {
            processPending(graphicOverlay);
        }
    }

    @Override
    public void stop() {
    }


    /**
     * Called when no frame is pending, this sets both active fields to null, which is the idle
     * state that processFrame checks for.
     */
    private synchronized void processPending(GraphicOverlay graphicOverlay) {
        this.activeBuffer = this.pendingBuffer;
        this.activeInfo = this.pendingInfo;
        this.pendingBuffer = null;
        this.pendingInfo = null;

        if (null != this.activeBuffer && null != this.activeInfo) {
            // The conversion runs while the monitor is held, so a processFrame call from another
            // thread waits until the image and bitmap are built.
            convertAndProcess(this.activeBuffer, this.activeInfo, graphicOverlay);
        }
    }

    private void convertAndProcess(ByteBuffer data, FrameMetadata metadata, GraphicOverlay graphicOverlay) {
        int rotation = metadata.getRotation();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        // The detector gets the raw NV21 bytes along with the frame's rotation, while the bitmap
        // below is rotated separately through OpenCV.
        FirebaseVisionImageMetadata.Builder imageBuilder = new FirebaseVisionImageMetadata.Builder()
                .setFormat(ImageFormat.NV21)
                .setWidth(width)
                .setHeight(height)
                .setRotation(rotation);
        AdditionalDataBuilder.startTimer();
        FirebaseVisionImage visionImage = FirebaseVisionImage.fromByteBuffer(data, imageBuilder.build());
        Log.d("VISION", "VISION 2 : " + AdditionalDataBuilder.getElapsedTime());
        AdditionalDataBuilder.startTimer();
        // rewind puts the position back to zero so the copy starts at the first byte; limit, not
        // capacity, sets how many bytes are copied.
        data.rewind();
        byte[] arr = new byte[data.limit()];
        data.get(arr, 0, arr.length);

        Mat colorMat = new Mat();

        // NV21 holds a full-size luma plane followed by an interleaved chroma plane of half the
        // rows, so a 640x480 frame needs 480 + 240 = 720 rows of 640 single-byte columns, which is
        // 460800 bytes.
        Mat mat = new Mat(metadata.getHeight() + metadata.getHeight() / 2, metadata.getWidth(), CvType.CV_8UC1);
        mat.put(0, 0, arr);
        Imgproc.cvtColor(mat, colorMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        ImageFileStore.release(mat);
        // A front camera frame takes the rotate-then-mirror path, and the listed models rotate the
        // other way. Flip code 1 mirrors around the vertical axis.
        if(metadata.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (android.os.Build.MODEL.equalsIgnoreCase(" 6") || android.os.Build.MODEL.equalsIgnoreCase("SVT4000 SE")|| android.os.Build.MODEL.equalsIgnoreCase("Nexus 6P")) {
                ImageFileStore.rotate(colorMat,Core.ROTATE_90_COUNTERCLOCKWISE);
            }else {
                ImageFileStore.rotate(colorMat,Core.ROTATE_90_CLOCKWISE);
            }
            Core.flip(colorMat, colorMat, 1);
        } else {
            ImageFileStore.rotate(colorMat,Core.ROTATE_90_COUNTERCLOCKWISE);
        }
        Bitmap bitmap = ImageFileStore.toBitmap(colorMat);

        Log.d("VISION", "VISION 3 : " + AdditionalDataBuilder.getElapsedTime());
        detectOnBitmap(bitmap, visionImage, metadata, graphicOverlay);
    }

    /**
     * The bitmap is never given to the detector; it travels to onDetectionSuccess alongside the
     * results for the subclass to use.
     */
    private void detectOnBitmap(final Bitmap bitmap, final FirebaseVisionImage firebaseImage, final FrameMetadata metadata, final GraphicOverlay graphicOverlay) {
        detectInImage(firebaseImage)
                .addOnSuccessListener(new OnSuccessListener<T>() {
                    @Override
                    public void onSuccess(T results) {
                        BaseFrameProcessor.this.onDetectionSuccess(bitmap, results, metadata, graphicOverlay);
                        // The next frame starts when this detection ends, whether it succeeded or
                        // failed.
                        BaseFrameProcessor.this.processPending(graphicOverlay);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        BaseFrameProcessor.this.onDetectionFailure(e);
                        BaseFrameProcessor.this.processPending(graphicOverlay);
                    }
                });
    }

    /**
     * The returned task's listeners drive the next frame, so a task that never completes leaves
     * the active slot set and no later frame is processed.
     */
    protected abstract Task<T> detectInImage(FirebaseVisionImage image);

    protected abstract void onDetectionSuccess(@Nullable Bitmap bitmap, @NonNull T results, @NonNull FrameMetadata frameMetadata, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onDetectionFailure(@NonNull Exception e);
}
