/*
 * Stand-in for WebRTC (org.webrtc, not served by the registries this build reaches): only the
 * members this project calls. A media engine: no media flows.
 */
package org.webrtc;

public class SessionDescription {

    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
