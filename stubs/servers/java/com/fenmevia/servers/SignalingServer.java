/*
 * Replacement for the conference signalling server (WebSocket), for tests and tries: a loopback
 * server on a port chosen at start. It answers register with registerResponse "accepted", then
 * sends setAdditionalData (the call's details, made from the registered name: from is that name,
 * to and the other fields follow from its conference id) and incomingCall from the portal; it
 * answers incomingCallResponse with startCommunication, whose sdpAnswer is the offer with its
 * receive-only media turned send-only. It keeps every message it receives for the test to read, and
 * sends stopCommunication or callCancelled when told to.
 */
package com.fenmevia.servers;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignalingServer extends WebSocketServer {

    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile WebSocket caller;

    public SignalingServer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    /** The http URL the SDK takes as ExtraKeys.conferenceServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        caller = connection;
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        try {
            JSONObject json = new JSONObject(message);
            received.add(json);
            String id = json.getString("id");
            if (id.equals("register")) {
                String name = json.getString("name");
                String conferenceId = name.substring(0, name.lastIndexOf('-') < 0 ? name.length() : name.lastIndexOf('-'));
                connection.send(new JSONObject().put("id", "registerResponse").put("response", "accepted").toString());
                JSONObject details = new JSONObject()
                        .put("from", name).put("to", conferenceId + "-PORTAL")
                        .put("domain", "127.0.0.1").put("formId", conferenceId).put("psgfKey", "PSGF-" + conferenceId)
                        .put("webVideoUrl", url() + "/video/" + conferenceId)
                        .put("dummyIdsRequest", "N").put("isRejoinFlow", "N").put("existingUrls", "");
                connection.send(new JSONObject().put("id", "setAdditionalData").put("response", details.toString()).toString());
                connection.send(new JSONObject().put("id", "incomingCall").put("from", conferenceId + "-PORTAL").toString());
            } else if (id.equals("incomingCallResponse")) {
                String answer = json.getString("sdpOffer").replace("a=recvonly", "a=sendonly");
                connection.send(new JSONObject().put("id", "startCommunication").put("sdpAnswer", answer).toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a signalling message: " + message, e);
        }
    }

    /** The messages received so far with the given id. */
    public List<JSONObject> received(String id) throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        synchronized (received) {
            for (JSONObject message : received) {
                if (message.getString("id").equals(id)) {
                    matching.add(message);
                }
            }
        }
        return matching;
    }

    public void sendStopCommunication() throws JSONException {
        caller.send(new JSONObject().put("id", "stopCommunication").toString());
    }

    public void sendCallCancelled() throws JSONException {
        caller.send(new JSONObject().put("id", "callCancelled").toString());
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
    }
}
