/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls. It hands the frames given to it (Fotoapparat.giveFrame: NV21 bytes with their size, from a
 * test or a try) to the frame processor of every camera that is started and not yet stopped.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function1;

public class Fotoapparat {

    private static final List<Fotoapparat> STARTED = new CopyOnWriteArrayList<>();
    private volatile FrameProcessor frameProcessor;

    Fotoapparat(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder();
    }

    public void start() {
        STARTED.add(this);
    }

    public void stop() {
        STARTED.remove(this);
    }

    /**
     * Takes the new configuration whole, its frame processor too, none included; the lens has no
     * effect on given frames.
     */
    public void switchTo(Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> lensPosition,
                         CameraConfiguration configuration) {
        frameProcessor = configuration.frameProcessor;
    }

    /**
     * Hands the frame to every started camera's frame processor, on the calling thread.
     */
    public static void giveFrame(Frame frame) {
        for (Fotoapparat camera : STARTED) {
            if (camera.frameProcessor != null) {
                camera.frameProcessor.process(frame);
            }
        }
    }
}
