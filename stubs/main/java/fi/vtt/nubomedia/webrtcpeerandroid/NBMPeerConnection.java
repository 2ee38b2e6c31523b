/*
 * Stand-in for the NUBOMEDIA WebRTC peer library (fi.vtt.nubomedia, not served by the registries
 * this build reaches): only the members this project calls.
 */
package fi.vtt.nubomedia.webrtcpeerandroid;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

public class NBMPeerConnection {

    SessionDescription remoteDescription;
    final List<IceCandidate> remoteCandidates = new ArrayList<>();

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return new DataChannel();
    }
}
