/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls. Like the builder, it keeps only the frame processor.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.preview.FrameProcessor;

import kotlin.jvm.functions.Function1;

public class CameraConfiguration {

    public final FrameProcessor frameProcessor;

    private CameraConfiguration(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private FrameProcessor frameProcessor;

        public Builder photoResolution(Function1 selector) {
            return this;
        }

        public Builder previewResolution(Function1 selector) {
            return this;
        }

        public Builder focusMode(Function1 selector) {
            return this;
        }

        public Builder flash(Function1 selector) {
            return this;
        }

        public Builder sensorSensitivity(Function1 selector) {
            return this;
        }

        public Builder jpegQuality(Function1 selector) {
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(frameProcessor);
        }
    }
}
