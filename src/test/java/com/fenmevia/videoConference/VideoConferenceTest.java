/*
 * Runs VideoConference against a local IdServer and SignalingServer. Setup starts both servers and
 * the SDK, resets the static ExtraKeys conference ids and points the signaling URL at the local
 * server. Each launch passes login, product and IdServer URL in the intent. The activity sends a
 * create or update request to the IdServer, registers with the signaling server under the
 * conference id plus the source, and answers the incoming call with an SDP offer. Tests wait on
 * received messages or listener calls through await.
 */
package com.fenmevia.videoConference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageButton;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.servers.IdServer;
import com.fenmevia.servers.SignalingServer;

import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoConferenceTest {

    /**
     * The order matters: the result arrays passed to onRequestPermissionsResult below match it,
     * with storage in third place.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private IdServer idServer;
    private SignalingServer signaling;
    private RecordingListener listener;

    @Before
    public void start() throws Exception {
        idServer = new IdServer();
        signaling = new SignalingServer();
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // ExtraKeys is static, so the ids are reset each time. Empty ids lead to a create request,
        // while the rejoin test sets them instead.
        ExtraKeys.conferenceId = "";
        ExtraKeys.videoConferenceId = "";
        // The signaling URL must point at this test's server, which gets a new address each run.
        ExtraKeys.conferenceServerUrl = signaling.url();
        ExtraKeys.applicationCode = "APP";
        ExtraKeys.source = "APPBUILDER";
    }

    @After
    public void stop() throws Exception {
        // Both servers are stopped after each test; the signaling server is given 1000 ms.
        idServer.stop();
        signaling.stop(1000);
    }

    private VideoConference launch(String loginId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConference.class)
                .putExtra("loginId", loginId).putExtra("password", "secret").putExtra("merchantId", "M1")
                .putExtra("productId", "920").putExtra("productName", "Video_KYC")
                .putExtra("IDServerUrl", idServer.url("/upsert"));
        return Robolectric.buildActivity(VideoConference.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds, for at most fifteen seconds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // fail throws, so the loop ends either when the condition holds or on timeout. Idling the
        // main looper lets callbacks posted from network threads run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aConferenceRunsFromTheCreateRequestToTheServersStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        final VideoConference conference = launch("agent");
        // Waits for the call to be accepted, the last signaling step of setup.
        await(() -> !signaling.received("incomingCallResponse").isEmpty());

        assertTrue(idServer.requests.get(0).startsWith("<ThirdPartyConferenceCreateRQ>"));
        // The id from the create reply is written into the static ExtraKeys.conferenceId.
        assertEquals("CONF-1", ExtraKeys.conferenceId);
        // The registered name is the conference id joined with the source APPBUILDER set in start.
        assertEquals("CONF-1-APPBUILDER", signaling.received("register").get(0).getString("name"));
        JSONObject ready = signaling.received("readyForCall").get(0);
        // readyForCall is addressed to the same id with the suffix PORTAL.
        assertEquals("CONF-1-PORTAL", ready.getJSONObject("additionalData").getString("to"));
        JSONObject callResponse = signaling.received("incomingCallResponse").get(0);
        assertEquals("accept", callResponse.getString("callResponse"));
        // The SDP offer must include VP8 video.
        assertTrue(callResponse.getString("sdpOffer").contains("VP8/90000"));
        // The call details are the ones the server sent in setAdditionalData.
        assertEquals("CONF-1", callResponse.getString("formId"));
        assertEquals("PSGF-CONF-1", callResponse.getString("psgfKey"));
        assertEquals("127.0.0.1", callResponse.getString("domain"));
        assertEquals(signaling.url() + "/video/CONF-1", callResponse.getString("webVideoUrl"));
        await(() -> !signaling.received("onIceCandidate").isEmpty());
        // The ICE candidate carries the loopback address, since everything runs locally.
        assertTrue(signaling.received("onIceCandidate").get(0).getJSONObject("candidate").getString("candidate").contains("127.0.0.1"));
        // Waits until the peer's connection named local has a remote description.
        await(() -> ((NBMWebRTCPeer) ReflectionHelpers.getField(conference, "peer")).getRemoteDescription("local") != null);

        ImageButton mic = conference.findViewById(R.id.micToggle);
        mic.performClick();
        // Each click toggles the state, which the button's drawing resource shows.
        assertEquals(R.drawable.mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        mic.performClick();
        assertEquals(R.drawable.mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        ImageButton video = conference.findViewById(R.id.videoFeedToggle);
        video.performClick();
        assertEquals(R.drawable.video_off, shadowOf(video.getDrawable()).getCreatedFromResId());

        // A stop sent by the server ends the call and reports SUCCESS through
        // onVideoConferencingFinished.
        signaling.sendStopCommunication();
        await(() -> !listener.calls.isEmpty());
        assertEquals("onVideoConferencingFinished", listener.calls.get(0));
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
    }

    @Test
    public void theStopButtonCancelsTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        final VideoConference conference = launch("agent");
        // Waiting for readyForCall ensures there is a call to cancel.
        await(() -> !signaling.received("readyForCall").isEmpty());
        conference.findViewById(R.id.stop_conference1).performClick();
        await(() -> !listener.calls.isEmpty());
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        await(() -> !signaling.received("cancelCall").isEmpty());
        // cancelCall goes to the portal side of the same conference.
        assertEquals("CONF-1-PORTAL", signaling.received("cancelCall").get(0).getString("to"));
    }

    @Test
    public void noConferenceIdInTheReplyCancels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With an empty login id, the reply carries no conference id, so the activity cancels and
        // finishes.
        VideoConference conference = launch("");
        await(() -> !listener.calls.isEmpty());
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(conference.isFinishing());
    }

    @Test
    public void aDeniedPermissionIsReported() {
        // No permissions are granted here, so the result is delivered by hand with the camera
        // denied.
        VideoConference conference = launch("agent");
        conference.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(listener.got(ResponseStatusCode.PERMISSION_NOT_GRANTED));
        assertTrue(conference.isFinishing());
    }

    @Test
    public void androidThirteenAndLaterNeedNoStoragePermission() throws Exception {
        // Storage is left ungranted; registration must still happen with nothing reported to the
        // listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        launch("agent");
        await(() -> !signaling.received("register").isEmpty());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void aRefusedStoragePermissionDoesNotStopTheConference() throws Exception {
        VideoConference conference = launch("agent");
        // Only storage, the third entry, is denied, and the conference must go on to register.
        conference.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        await(() -> !signaling.received("register").isEmpty());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void anUnreachableSignalingServerIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The server is stopped before launch, so the connection fails and the activity cancels
        // and finishes.
        signaling.stop(1000);
        VideoConference conference = launch("agent");
        await(() -> !listener.calls.isEmpty());
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(conference.isFinishing());
    }

    @Test
    public void aKnownConferenceIsRejoinedWithAnUpdateRequest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Known ids make the activity send an update with REJOIN instead of a create, and register
        // under the known id.
        ExtraKeys.conferenceId = "CONF-9";
        ExtraKeys.videoConferenceId = "VC-9";
        launch("agent");
        await(() -> !signaling.received("register").isEmpty());
        String update = idServer.requests.get(0);
        assertTrue(update.startsWith("<ThirdPartyConferenceUpdateRQ>"));
        assertTrue(update.contains("<VideoConferenceId>VC-9</VideoConferenceId><Action>REJOIN</Action>"));
        assertEquals("CONF-9-APPBUILDER", signaling.received("register").get(0).getString("name"));
    }

    @Test
    public void theLoggedRequestHidesThePassword() {
        // maskPassword is private and static, so it is called by reflection. The whole password
        // body, including an escaped entity, becomes four asterisks.
        String masked = ReflectionHelpers.callStaticMethod(VideoConference.class, "maskPassword",
                ReflectionHelpers.ClassParameter.from(String.class, "<Login_Id>a</Login_Id><Password>s3&amp;cret</Password>"));
        assertEquals("<Login_Id>a</Login_Id><Password>****</Password>", masked);
    }

    @Test
    public void anUnknownMessageTypeIsRefused() throws Exception {
        try {
            // The listener dispatches on the message id. An unknown id must throw
            // VideoConferenceException with a message rather than being ignored.
            new SignalingClient().createListener().onTextMessage(null, "{\"id\":\"holdCall\"}");
            fail("an unknown message type was accepted");
        } catch (VideoConferenceException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
