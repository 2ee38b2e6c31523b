/*
 * Stand-in for the NUBOMEDIA WebRTC peer library (fi.vtt.nubomedia, not served by the registries
 * this build reaches): only the members this project calls.
 */
package fi.vtt.nubomedia.webrtcpeerandroid;

public class NBMMediaConfiguration {

    public enum NBMRendererType { NATIVE, OPENGLES }

    public enum NBMAudioCodec { OPUS, ISAC }

    public enum NBMVideoCodec { VP8, VP9, H264 }

    public enum NBMCameraPosition { ANY, BACK, FRONT }

    public static class NBMVideoFormat {
        public final int width;
        public final int height;
        public final int imageFormat;
        public final double frameRate;

        public NBMVideoFormat(int width, int height, int imageFormat, double frameRate) {
            this.width = width;
            this.height = height;
            this.imageFormat = imageFormat;
            this.frameRate = frameRate;
        }
    }

    final NBMAudioCodec audioCodec;
    final NBMVideoCodec videoCodec;
    final NBMVideoFormat videoFormat;
    final NBMCameraPosition cameraPosition;

    /**
     * The renderer type and both bandwidths are ignored in this stub, unlike the library's class,
     * which keeps every argument it is given.
     */
    public NBMMediaConfiguration(NBMRendererType rendererType, NBMAudioCodec audioCodec, int audioBandwidth,
                                 NBMVideoCodec videoCodec, int videoBandwidth, NBMVideoFormat videoFormat,
                                 NBMCameraPosition cameraPosition) {
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.videoFormat = videoFormat;
        this.cameraPosition = cameraPosition;
    }
}
