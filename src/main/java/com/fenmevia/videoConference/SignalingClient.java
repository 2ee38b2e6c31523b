/*
 * Runs the WebSocket signalling side of a video call. It holds the socket, the WebRTC peer and the
 * call identifiers, and turns outgoing maps or JSON into text frames through one send path. Its
 * inner listener sends a register request when the socket connects. It routes each incoming text
 * frame by its "id" field to a registration check, peer setup, ICE and SDP-answer handling, a
 * readyForCall reply or teardown. The socket and peer must be set through the setters before any
 * message is sent or any ICE or answer frame arrives, since those paths dereference them. The
 * teardown paths close the socket, release the peer and set the shared exit codes.
 */
package com.fenmevia.videoConference;

import android.util.Log;

import com.fenmevia.common.ActivityConfigurer;
import com.fenmevia.common.RequestHelper;
import com.fenmevia.common.ExtraKeys;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import fi.vtt.nubomedia.utilitiesandroid.LooperExecutor;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalingClient {

    private static final String TAG = SignalingClient.class.getSimpleName();
    /**
     * Every outgoing frame is written here by sendTextMessage; it stays null until setSocket is
     * called.
     */
    private WebSocket socket;
    /**
     * Used by the ICE and answer branches and by teardown; both stop methods set it to null.
     */
    private NBMWebRTCPeer peer;
    /**
     * Built in onConnected as conferenceId + "-" + source, so conferenceId "42" with source
     * "mobile" gives "42-mobile", which is then sent as the register name.
     */
    private String connectionId;
    /**
     * Holds the "from" of the latest incomingCall; startCommunication passes it to generateOffer,
     * so an answer arriving before any incomingCall uses null.
     */
    private String remoteUser;
    private RequestHelper helper = new RequestHelper();
    private LooperExecutor executor;
    /**
     * Cleared by the teardown paths; handleInternalStop releases the peer only while this is true.
     */
    private boolean connected;


    public void setPeer(NBMWebRTCPeer peer){
        this.peer=peer;
    }


    public WebSocket getSocket() {
        return socket;
    }

    public void setSocket(WebSocket socket) {
        this.socket = socket;
    }


    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getRemoteUser() {
        return remoteUser;
    }


    public LooperExecutor getExecutor() {
        return executor;
    }



    public void setExecutor(LooperExecutor executor) {
        this.executor = executor;
    }

    /**
     * Every outgoing path runs map to JSONObject to text, so nested JSONObject values end up as
     * nested JSON in the frame.
     */
    public void sendMap(Map<String, Object> contentAsMap){
        JSONObject msg=new JSONObject(contentAsMap);
        sendJson(msg);
    }

    public void sendJson(JSONObject msg) {
        sendTextMessage(msg.toString());
    }

    /**
     * Logs the whole payload, then writes it; this throws NullPointerException if setSocket has
     * not been called.
     */
    public void sendTextMessage(String message) {
        Log.d(TAG, "MN:sendTextMessage: Sending:" + message);
        this.socket.sendText(message);
    }


    /**
     * The listener keeps its own reference to this client, and the stop methods later set that
     * reference to null.
     */
    public SignalingListener createListener() {
        return new SignalingListener(this);
    }

    /**
     * Reacts to socket events for one client; only onConnected, onTextMessage and the stop helpers
     * act, and the other callbacks log and delegate.
     */
    public class SignalingListener extends WebSocketAdapter {
        /**
         * The stop methods set this to null as their last step; handleCallCancelled and
         * handleInternalStop test it for null before use.
         */
        SignalingClient client;

        public SignalingListener(SignalingClient client) {
            this.client = client;
        }

        @Override
        public void onConnected(WebSocket websocket,
                                Map<String, List<String>> headers)
        throws Exception {
            Log.d(TAG, "MN:onConnected: ");
            // The registration frame carries requestData as the HashMap's toString text, in the
            // form "{key=value, ...}" with unspecified key order, not as a nested JSON object.
            Map<String, Object> registerRequestMap = new HashMap<>();
            // This must be assigned before the "name" entry reads connectionId. With a listener
            // from createListener, client and the enclosing instance are the same object.
            client.connectionId = ExtraKeys.conferenceId + "-" + ExtraKeys.source;
            Map<String, Object> requestDataMap = new HashMap<>();
            requestDataMap.put("conferenceId", ExtraKeys.conferenceId);
            requestDataMap.put("source", ExtraKeys.source);
            requestDataMap.put("destination", ExtraKeys.destination);
            requestDataMap.put("appName", ExtraKeys.appName);
            requestDataMap.put("targetOrigin", ExtraKeys.targetOrigin);
            registerRequestMap.put("id", "register");
            registerRequestMap.put("name", connectionId);
            registerRequestMap.put("source", "APPBUILDER");
            // toString flattens the details to one string field.
            registerRequestMap.put("requestData", requestDataMap.toString());
            client.sendMap(registerRequestMap);
        }

        public void onDisconnected(WebSocket websocket,
                                   WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame,
                                   boolean closedByServer)
        throws Exception {
            Log.d(TAG,"MN:onDisconnected: added listener close "  );
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text)
        throws Exception {
            Log.d(TAG, "MN:onTextMessage: Received:" + text);
            // A frame without "id", or one that is not JSON, throws JSONException out of this
            // callback; the library passes callback exceptions to handleCallbackError, which only
            // logs them.
            JSONObject jObj = new JSONObject(text);
            String messageType = jObj.getString("id");

            // Both spellings count as the register reply, and any response other than "accepted",
            // including a missing one, ends in an exception.
            if("resgisterResponse".equals(messageType) || "registerResponse".equals(messageType) ) {
                String response = jObj.getString("response");
                if(!"accepted".equals(response)){
                    throw new VideoConferenceException("Registration Not accepted");
                }
            }else if("incomingCall".equals(messageType)){

                Log.d(TAG,"incomingCall ----- START --------");

                Log.d(TAG, "MN:onTextMessage: incomingCall request as :" + text);
                String from = jObj.getString("from");
                // The caller is stored before the conference screen builds the peer connection, so
                // the later startCommunication branch can address its offer to this user.
                client.remoteUser = from;

                ((VideoConference)ActivityConfigurer.getCurrentActivity()).initializePeerConnection();

                Log.d(TAG,"incomingCall ----- END --------");

            }else if("iceCandidate".equals(messageType)){

                Log.d(TAG,"ICE Candidate ----- START --------");

                // The candidate fields are read from a nested object. A missing sdpMid, candidate
                // or sdpMLineIndex throws, and nothing is added to the peer.
                JSONObject paramsIceCandidate=jObj.getJSONObject("candidate");
                String sdp=paramsIceCandidate.getString("candidate");
                String sdpMid=paramsIceCandidate.getString("sdpMid");
                Integer sdpMLineIndex =paramsIceCandidate.getInt("sdpMLineIndex");

                // The constructor takes sdpMid, index, sdp, which is not the order the JSON fields
                // are read in.
                IceCandidate remoteICECandidate= new IceCandidate(sdpMid,sdpMLineIndex,sdp);
                client.peer.addRemoteIceCandidate(remoteICECandidate,"local");

                Log.d(TAG,"ICE Candidate ----- END --------");

            }else if("startCommunication".equals(messageType)){

                Log.d(TAG,"startCommunication ----- START --------");

                // The remote SDP is applied as an ANSWER on the "local" connection before
                // generateOffer is called for remoteUser.
                SessionDescription jsepAnswerRemote = new SessionDescription(SessionDescription.Type.ANSWER, jObj.getString("sdpAnswer"));
                client.peer.processAnswer(jsepAnswerRemote,"local");
                client.peer.generateOffer(client.remoteUser, false);

                Log.d(TAG,"startCommunication ----- END --------");

            }else if("stopCommunication".equals(messageType)){
                // A normal stop gives exit code 0, while portal cancellation gives 45; both static
                // copies are set before teardown so the screen reads the right value.
                ExtraKeys.exitCode = 0;
                VideoConference.exitCode = 0;
                this.stopCommunicationAndNotify();

            }else if("setAdditionalData".equals(messageType)){

                Log.d(TAG, "Setting additional Data ----- START -----");
                // The "response" field holds a JSON document as a string, which sendReadyForCall
                // parses again.
                String additionalData=jObj.getString("response");
                sendReadyForCall(additionalData);

            }else if("callCancelled".equals(messageType)){
                // call cancelled by portal
                handleCallCancelled(jObj);

            }else if("internalstopCommunication".equals(messageType)){
                // An internal stop releases only the peer; it neither closes the socket nor exits
                // the screen.
                handleInternalStop(true,jObj );

            }else{
                // Any id not matched above is rejected with an exception rather than ignored.
                throw new VideoConferenceException("Unknown message type : "+ messageType);
            }
        }

        /**
         * The internalStop frame is sent first because stopCommunicationAndNotify closes the
         * socket; in the other order the frame would go to a closed socket.
         */
        private void handleCallCancelled(JSONObject jObj) {
            Log.d(TAG, "call cancelled by portal -------- START -------- ");

            Map<String, Object> internalStop = new HashMap<>();
            internalStop.put("id", "internalStop");

            if (client != null) {
                client.sendMap(internalStop);
            }


            // Exit code 45 is stored on both statics before exitConference runs inside
            // stopCommunicationAndNotify.
            ExtraKeys.exitCode=45;
            VideoConference.exitCode = 45;



            this.stopCommunicationAndNotify();

            Log.d(TAG, "call cancelled by portal -------- END -------- ");

        }

        /**
         * Runs only when the client is present, connected and has a peer. It leaves the socket
         * open, keeps the peer field set, and updates only ExtraKeys.exitCode.
         */
        private void handleInternalStop(Boolean local,JSONObject jObj ) {
            Log.d(TAG, "INTERNALSTOP -------- START -------- ");
            if (client != null && client.isConnected()) {
                if (client.peer != null) {
                    // Release the PeerConnection resources for the user.
                    String connectionId = client.peer.getIdConnection();
                    //Release video
                    client.peer.stopLocalMedia();
                    //Close the peer connection
                    client.peer.closeConnection(connectionId);
                    // Clearing the flag before close makes a repeated internalstopCommunication
                    // fail the isConnected check, so the peer is not released twice.
                    client.setConnected(false);
                    client.peer.close();
                }
            }
            ExtraKeys.exitCode=45;
            Log.d(TAG, "INTERNALSTOP -------- END -------- ");
        }

        /**
         *  Closes the socket and releases the peer connection.
         * */
        public void stopCommunication() {

            // All steps share one try. If one throws, for example on a null peer, the later steps
            // are skipped and the error is only logged.
            try {
                Log.d(TAG, "stopCommunication -- -- -- -- START -- -- -- -- -- ");
                // sendClose starts the close handshake and disconnect ends the socket; after this
                // the client can send no more frames.
                client.getSocket().sendClose();
                client.getSocket().disconnect();

                String connectionId = client.peer.getIdConnection();
                //Release video
                client.peer.stopLocalMedia();
                //Close the peer connection
                client.peer.closeConnection(connectionId);
                client.setConnected(false);
                client.peer.close();
                client.peer = null;
                // Any later call on this listener finds client null.
                client=null;

                Log.d(TAG, "stopCommunication -- -- -- -- END -- -- -- -- -- ");
            } catch (Exception e) {

                Log.d(TAG, "stopCommunication -- -- -- -- ERROR -- -- -- -- -- ");
                e.printStackTrace();
            }

        }

        /***
         * Closes the socket, releases the peer connection and lets the conference screen exit.
         * */

        public void stopCommunicationAndNotify() {

            // This is stopCommunication plus exitConference. Because the exit call is the last
            // step inside the try, the screen exits only when every release step succeeds.
            try {
                Log.d(TAG, "stopCommunication -- -- -- -- START -- -- -- -- -- ");
                client.getSocket().sendClose();
                client.getSocket().disconnect();

                String connectionId = client.peer.getIdConnection();
                //Release video
                client.peer.stopLocalMedia();
                //Close the peer connection
                client.peer.closeConnection(connectionId);
                client.setConnected(false);
                client.peer.close();
                client.peer = null;
                client=null;
                ((VideoConference)ActivityConfigurer.getCurrentActivity()).exitConference();

                Log.d(TAG, "stopCommunication -- -- -- -- END -- -- -- -- -- ");
            } catch (Exception e) {
                Log.d(TAG, "stopCommunication -- -- -- -- ERROR -- -- -- -- -- ");
                e.printStackTrace();
            }

        }

        // Ready for call
        private void sendReadyForCall(String additionalData){
                try {
                    Log.d(TAG, "readyForCall ---- START ------");

                    // Nine named fields are copied from additionalData into
                    // ExtraKeys.conferenceConfig. If any is missing, getString throws before the
                    // assignment, so conferenceConfig keeps its old value and no readyForCall is
                    // sent.
                    JSONObject data = new JSONObject(additionalData);
                    Map<String, Object> requestDataMap = new HashMap<>();
                    Log.d(TAG, "Value received from server in additionalData : : : : :   : : : :  " + data);
                    requestDataMap.put("to", data.getString("to"));
                    requestDataMap.put("from", data.getString("from"));
                    requestDataMap.put("domain", data.getString("domain"));
                    requestDataMap.put("formId", data.getString("formId"));
                    requestDataMap.put("psgfKey", data.getString("psgfKey"));
                    requestDataMap.put("webVideoUrl", data.getString("webVideoUrl"));
                    requestDataMap.put("dummyIdsRequest", data.getString("dummyIdsRequest"));
                    requestDataMap.put("isRejoinFlow", data.getString("isRejoinFlow"));
                    requestDataMap.put("existingUrls", data.getString("existingUrls"));

                    ExtraKeys.conferenceConfig = new JSONObject(requestDataMap);

                    Map<String, Object> readyForCallRequestMap = new HashMap<>();

                    readyForCallRequestMap.put("id", "readyForCall");
                    // Both "to" and "from" carry the sender's "from" value: the first as a string
                    // from getString, the second as the raw object from get.
                    readyForCallRequestMap.put("to", data.getString("from"));
                    readyForCallRequestMap.put("from", data.get("from"));
                    // The parsed JSONObject itself is embedded, so the server gets additionalData
                    // as nested JSON.
                    readyForCallRequestMap.put("additionalData", data);

                    client.sendMap(readyForCallRequestMap);
                    Log.d(TAG, "readyForCall ---- END------");
                }catch(Exception e){
                    Log.d(TAG, "Exception in readyForCall : : : : : "+e.toString());
                }

        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState)
        throws Exception {
            // This and the error callbacks below log and then delegate to WebSocketAdapter, whose
            // handlers do nothing.
            Log.d(TAG, "MN:onStateChanged: newState :" + newState);
            super.onStateChanged(websocket, newState);
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception)
        throws Exception {
            Log.d(TAG, "MN:onConnectError: " , exception);
            super.onConnectError(websocket, exception);
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary)
        throws Exception {
            Log.d(TAG, "MN:onBinaryMessage: ");
            super.onBinaryMessage(websocket, binary);
        }
        @Override
        public void onError(WebSocket websocket, WebSocketException cause)
        throws Exception {
            Log.d(TAG, "MN:onError: ", cause);
            super.onError(websocket, cause);
        }

        @Override
        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
        throws Exception {
            Log.d(TAG, "MN:onFrameError: ", cause);
            super.onFrameError(websocket, cause, frame);
        }

        @Override
        public void onMessageError(WebSocket websocket,
                                   WebSocketException cause, List<WebSocketFrame> frames)
        throws Exception {
            Log.d(TAG, "MN:onMessageError: ", cause);
            super.onMessageError(websocket, cause, frames);
        }

        @Override
        public void onMessageDecompressionError(WebSocket websocket,
                                                WebSocketException cause, byte[] compressed)
        throws Exception {
            Log.d(TAG, "MN:onMessageDecompressionError: ", cause);
            super.onMessageDecompressionError(websocket, cause, compressed);
        }

        @Override
        public void onTextMessageError(WebSocket websocket, WebSocketException cause,
                                       byte[] data)
        throws Exception {
            Log.d(TAG, "MN:onTextMessageError: ", cause);
            super.onTextMessageError(websocket, cause, data);
        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame)
        throws Exception {
            Log.d(TAG, "MN:onSendError: ", cause);
            super.onSendError(websocket, cause, frame);
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause)
        throws Exception {
            Log.d(TAG, "MN:onUnexpectedError: ", cause);
            super.onUnexpectedError(websocket, cause);
        }

        @Override
        public void handleCallbackError(WebSocket websocket, Throwable cause)
        throws Exception {
            // This receives exceptions thrown by the callbacks above, such as
            // VideoConferenceException from onTextMessage, and only logs them.
            Log.d(TAG, "MN:handleCallbackError: ", cause);
            super.handleCallbackError(websocket, cause);
        }

        @Override
        public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers)
        throws Exception {
            // Passes the handshake request through unchanged.
            super.onSendingHandshake(websocket, requestLine, headers);
        }
    }
}
