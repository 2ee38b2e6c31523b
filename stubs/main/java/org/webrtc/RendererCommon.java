/*
 * Stand-in for WebRTC (org.webrtc, not served by the registries this build reaches): only the
 * members this project calls. A media engine: no media flows.
 */
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {
    }
}
