/*
 * Stand-in for the NUBOMEDIA WebRTC peer library (fi.vtt.nubomedia, not served by the registries
 * this build reaches): only the members this project calls. A media engine, so no media flows, but the peer calls its Observer as a peer does:
 * initialize() calls onInitialize; generateOffer builds an SDP offer from the media configuration
 * (its audio and video codecs, the video size and frame rate), hands it to onLocalSdpOfferGenerated
 * and gathers one host ICE candidate on the loopback address for onIceCandidate; processAnswer and
 * addRemoteIceCandidate keep what they are given on the connection they name.
 */
package fi.vtt.nubomedia.webrtcpeerandroid;

import android.content.Context;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

import java.util.HashMap;
import java.util.Map;

public class NBMWebRTCPeer {

    public interface Observer {
        void onInitialize();

        void onLocalSdpOfferGenerated(SessionDescription localSdpOffer, NBMPeerConnection connection);

        void onLocalSdpAnswerGenerated(SessionDescription localSdpAnswer, NBMPeerConnection connection);

        void onIceCandidate(IceCandidate localIceCandidate, NBMPeerConnection connection);

        void onIceStatusChanged(PeerConnection.IceConnectionState state, NBMPeerConnection connection);

        void onRemoteStreamAdded(MediaStream stream, NBMPeerConnection connection);

        void onRemoteStreamRemoved(MediaStream stream, NBMPeerConnection connection);

        void onPeerConnectionError(String error);

        void onDataChannel(DataChannel dataChannel, NBMPeerConnection connection);

        void onBufferedAmountChange(long previousAmount, NBMPeerConnection connection, DataChannel channel);

        void onStateChange(NBMPeerConnection connection, DataChannel channel);

        void onMessage(DataChannel.Buffer buffer, NBMPeerConnection connection, DataChannel channel);
    }

    /** Turns the local video on and off. */
    public static class MediaResourceManager {
        private volatile boolean videoEnabled = true;

        public void setVideoState(boolean enabled) {
            videoEnabled = enabled;
        }
    }

    public final MediaResourceManager mediaResourceManager = new MediaResourceManager();
    private final NBMMediaConfiguration configuration;
    private final Observer observer;
    private final Map<String, NBMPeerConnection> connections = new HashMap<>();
    private String idConnection;
    private int nextPort = 50000;

    public NBMWebRTCPeer(NBMMediaConfiguration configuration, Context context, SurfaceViewRenderer localRenderer, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public void initialize() {
        observer.onInitialize();
    }

    public void registerMasterRenderer(SurfaceViewRenderer renderer) {
    }

    public void enableVideo(boolean enable) {
    }

    public void enableAudio(boolean enable) {
    }

    public synchronized void generateOffer(String connectionId, boolean includeLocalMedia) {
        NBMPeerConnection connection = connection(connectionId);
        NBMMediaConfiguration.NBMVideoFormat video = configuration.videoFormat;
        String sdp = "v=0\r\n"
                + "o=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "a=rtpmap:111 " + configuration.audioCodec + "/48000/2\r\n"
                + (includeLocalMedia ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "a=rtpmap:96 " + configuration.videoCodec + "/90000\r\n"
                + "a=imageattr:96 send [x=" + video.width + ",y=" + video.height + "]\r\n"
                + "a=framerate:" + video.frameRate + "\r\n"
                + (includeLocalMedia ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        observer.onLocalSdpOfferGenerated(new SessionDescription(SessionDescription.Type.OFFER, sdp), connection);
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (nextPort++) + " typ host"), connection);
    }

    public synchronized void processAnswer(SessionDescription answer, String connectionId) {
        connection(connectionId).remoteDescription = answer;
    }

    public synchronized void addRemoteIceCandidate(IceCandidate candidate, String connectionId) {
        connection(connectionId).remoteCandidates.add(candidate);
    }

    /** The answer the named connection was given, or null. */
    public synchronized SessionDescription getRemoteDescription(String connectionId) {
        NBMPeerConnection connection = connections.get(connectionId);
        return connection == null ? null : connection.remoteDescription;
    }

    public String getIdConnection() {
        return idConnection;
    }

    public void attachRendererToRemoteStream(SurfaceViewRenderer renderer, MediaStream stream) {
    }

    public void startLocalMedia() {
    }

    public void stopLocalMedia() {
    }

    public synchronized void closeConnection(String connectionId) {
        connections.remove(connectionId);
    }

    public synchronized void close() {
        connections.clear();
    }

    private NBMPeerConnection connection(String connectionId) {
        if (idConnection == null) {
            idConnection = connectionId;
        }
        NBMPeerConnection connection = connections.get(connectionId);
        if (connection == null) {
            connection = new NBMPeerConnection();
            connections.put(connectionId, connection);
        }
        return connection;
    }
}
