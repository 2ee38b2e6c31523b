/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls. The builder keeps only the frame processor: the selectors choose among sensor
 * capabilities that this stand-in does not have.
 */
package io.fotoapparat;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import kotlin.jvm.functions.Function1;

public class FotoapparatBuilder {

    private FrameProcessor frameProcessor;

    public FotoapparatBuilder into(CameraView view) {
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        return this;
    }

    public FotoapparatBuilder photoResolution(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder previewResolution(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder focusMode(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder flash(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder sensorSensitivity(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder jpegQuality(Function1 selector) {
        return this;
    }

    public FotoapparatBuilder frameProcessor(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(frameProcessor);
    }
}
