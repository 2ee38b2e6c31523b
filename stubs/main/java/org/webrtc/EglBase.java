/*
 * Stand-in for WebRTC (org.webrtc, not served by the registries this build reaches): only the
 * members this project calls. A media engine: no media flows. No GL context is made.
 */
package org.webrtc;

public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
