/*
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat, not served by the registries this build
 * reaches). The camera is a device: this plain stand-in has no sensor and only the members this
 * project calls.
 */
package io.fotoapparat.parameter;

public class Resolution {

    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getArea() {
        return width * height;
    }

    @Override
    public String toString() {
        return "Resolution(width=" + width + ", height=" + height + ")";
    }
}
