/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls.
 */
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
