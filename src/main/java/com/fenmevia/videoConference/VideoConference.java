/*
 * Runs a two-way video call screen. After checking camera, audio and storage permissions, it sends
 * an XML request over HTTP to create a conference, or to rejoin one when ExtraKeys already holds a
 * conference id. On success it binds the views, opens a websocket signaling connection and builds
 * a WebRTC peer. The peer's callbacks return to this activity, which sends the first SDP offer and
 * every local ICE candidate through the signaling client. Static state in ExtraKeys and the static
 * exitCode carry ids and the result between runs. Every ending reports a status code to an SDK
 * listener and finishes the activity.
 */
package com.fenmevia.videoConference;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.ActivityConfigurer;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.common.HttpClient;
import com.fenmevia.common.ResponseParser;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.client.VideoConferencingListener;
import com.fenmevia.imageprocessing.R;
import com.neovisionaries.ws.client.WebSocket;

import fi.vtt.nubomedia.utilitiesandroid.LooperExecutor;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMMediaConfiguration;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMPeerConnection;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Acts as the peer's observer, so every offer, ICE, stream and data-channel event from
 * NBMWebRTCPeer arrives in the callbacks below.
 */
public class VideoConference extends AppCompatActivity implements NBMWebRTCPeer.Observer {

    private static final String LOG_TAG = VideoConference.class.getSimpleName();
    /**
     * Shows the own camera; initViews initialises it with the EGL context shared with
     * remoteRenderer, and onDestroy releases it.
     */
    private SurfaceViewRenderer localRenderer;
    RelativeLayout cameraLayout;
    RelativeLayout cameraWaitLayout;

    private SurfaceViewRenderer remoteRenderer;
    private EglBase eglBase;

    /**
     * Stays null until initializePeerConnection runs; the video toggle, onInitialize and
     * onRemoteStreamAdded all dereference it.
     */
    private NBMWebRTCPeer peer;

    /**
     * Created in connectSignaling; it owns the websocket and the executor thread that runs socket
     * work and offer generation.
     */
    private SignalingClient signaling;
    /**
     * Guards onLocalSdpOfferGenerated so that only the first offer is sent as an
     * incomingCallResponse message.
     */
    private boolean offerSent = false;
    TextView statusText;
    ImageButton stopButton;
    ImageButton stopButtonAlt;
    ImageButton micToggle;
    ImageButton videoToggle;
    boolean mediaReady = false;
    /**
     * Holds the video toggle's state; false means video is on, matching the peer's starting state.
     */
    boolean videoFeedOff = false;
    private NBMMediaConfiguration mediaConfig;
    DataChannel.Init dataChannelInit;
    /**
     * Read by exitConference to choose the reported status: 45 for a user cancel, 0 for success,
     * -1 for a failed rejoin or socket connect. It is static and is not reset in onCreate.
     */
    public static int exitCode = 0;

    // declare a FragmentManager
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Echoed back to onRequestPermissionsResult so the result can be matched to this request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0;

    /**
     * Each credential and routing value defaults to empty and is replaced only when the launching
     * intent carries the matching extra.
     */
    private String loginId = "";
    private String password = "";
    private String merchantId = "";
    private String productId = "";
    private String IDServerUrl = "";
    private String productName = "";
    /**
     * Capture defaults of 320 by 240 at 15 frames per second, used for the video format in
     * initializePeerConnection unless the intent overrides them.
     */
    private int VIDEO_CONFERENCE_WIDTH = 320;
    private int VIDEO_CONFERENCE_HEIGHT = 240;
    private int VIDEO_CONFERENCE_FRAMERATE = 15;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake for the whole call, since a call can run with no touch input.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // full screen
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_video_conference);
        ActivityConfigurer.configure(this);
        // Every extra is optional; a missing key leaves the field's default in place.
        Intent intent = getIntent();
        if (intent.hasExtra("loginId")) {
            loginId = intent.getStringExtra("loginId");
        }
        if (intent.hasExtra("password")) {
            password = intent.getStringExtra("password");
        }
        if (intent.hasExtra("merchantId")) {
            merchantId = intent.getStringExtra("merchantId");
        }
        if (intent.hasExtra("productId")) {
            productId = intent.getStringExtra("productId");
        }
        if (intent.hasExtra("IDServerUrl")) {
            IDServerUrl = intent.getStringExtra("IDServerUrl");
        }
        if (intent.hasExtra("productName")) {
            productName = intent.getStringExtra("productName");
        }

        // These extras must be strings holding decimal numbers; a non-numeric or
        // absent-but-declared value makes Integer.parseInt throw out of onCreate.
        if (intent.hasExtra("VIDEO_CONFERENCE_WIDTH")) {
            VIDEO_CONFERENCE_WIDTH = Integer.parseInt(intent.getStringExtra("VIDEO_CONFERENCE_WIDTH"));
        }
        if (intent.hasExtra("VIDEO_CONFERENCE_HEIGHT")) {
            VIDEO_CONFERENCE_HEIGHT = Integer.parseInt(intent.getStringExtra("VIDEO_CONFERENCE_HEIGHT"));
        }
        if (intent.hasExtra("VIDEO_CONFERENCE_FRAMERATE")) {
            VIDEO_CONFERENCE_FRAMERATE = Integer.parseInt(intent.getStringExtra("VIDEO_CONFERENCE_FRAMERATE"));
        }

        // Four permissions are needed before any network or camera work starts.
        int cameraPermission = ContextCompat.checkSelfPermission(VideoConference.this, Manifest.permission.CAMERA);
        int audioSettingsPermission = ContextCompat.checkSelfPermission(VideoConference.this, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Android 13 and later never grant this permission; there it is not needed.
        int externalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(VideoConference.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recordAudioPermission = ContextCompat.checkSelfPermission(VideoConference.this, Manifest.permission.RECORD_AUDIO);
        // With everything already granted the conference request starts at once; otherwise the
        // work waits for onRequestPermissionsResult.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED
                && audioSettingsPermission == PackageManager.PERMISSION_GRANTED
                && externalStoragePermission == PackageManager.PERMISSION_GRANTED
                && recordAudioPermission == PackageManager.PERMISSION_GRANTED) {

            // An empty stored conference id means no conference exists yet, so one is created; a
            // stored id means the call is rejoined through the update request.
            if (StringUtils.isEmpty(ExtraKeys.conferenceId)) {
                new CreateConferenceTask().execute();
            } else {
                new UpdateConferenceTask().execute();
            }
        } else {
            // The storage permission is still requested on newer Android releases, but its result
            // is ignored there by onRequestPermissionsResult.
            ActivityCompat.requestPermissions(VideoConference.this, new String[]
                    {
                            Manifest.permission.CAMERA,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                    }, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // An empty result array, as when the request is interrupted, does nothing: no task
                // starts and the activity stays open.
                if (grantResults.length > 0) {
                    // The indices follow the order of the array passed to requestPermissions: 0
                    // camera, 1 audio settings, 2 storage, 3 record audio.
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean audioAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean externalStorageAccepted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean recordAudioAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    // Plain & is used, but all four operands are already computed booleans, so the
                    // result equals a short-circuit and.
                    boolean allGranted = cameraAccepted & audioAccepted & externalStorageAccepted & recordAudioAccepted;
                    if (allGranted) {
                        if (StringUtils.isEmpty(ExtraKeys.conferenceId)) {
                            new CreateConferenceTask().execute();
                        } else {
                            new UpdateConferenceTask().execute();
                        }
                    } else {
                        // The result goes to the image processing listener when one is set;
                        // otherwise the SDK's general listener is cast to
                        // VideoConferencingListener. The same two-way choice appears on every exit
                        // path.
                        if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                            ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                    .onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        } else {
                            ((VideoConferencingListener) ImageProcessingSDK.getInstance().getSDKResponseListener())
                                    .onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.PERMISSION_NOT_GRANTED));
                        }
                        // Ends the activity once permission was refused, since the call cannot
                        // proceed.
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Runs the create request off the UI thread, then decides on the UI thread whether to start
     * the call or give up.
     */
    private class CreateConferenceTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            // Reads the activity's fields, which onCreate filled before this task could start.
            return requestConference(loginId, password, merchantId, productId, IDServerUrl, productName);
        }

        @Override
        protected void onPostExecute(Map<String, String> responseMap) {
            super.onPostExecute(responseMap);
            String conferenceId = "";
            String videoConferenceId = "";
            // Success requires a non-empty map whose Status_Code is "000", compared ignoring case;
            // any other reply leaves both ids empty.
            if (responseMap != null && !responseMap.isEmpty() && "000".equalsIgnoreCase(responseMap.get("Status_Code"))) {
                conferenceId = responseMap.get("ConferenceId");
                videoConferenceId = responseMap.get("VideoConferenceId");
            }
            // A failed request or a reply without a ConferenceId is reported as OPERATION_CANCEL
            // with an empty result map, and the activity closes.
            if (StringUtils.isEmpty(conferenceId)) {
                if(null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    ImageProcessingSDK.getInstance().getImageProcessingResponseListener().
                            onVideoConferencingFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                } else {
                    ((VideoConferencingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).
                            onVideoConferencingFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                }
                VideoConference.this.finish();
            } else {
                // Stored statically so a later launch takes the rejoin path in onCreate and so
                // cancelConference and buildUpdateRequest can use the ids.
                ExtraKeys.conferenceId = conferenceId;
                ExtraKeys.videoConferenceId = videoConferenceId;
                // Views and signaling start only after a conference id is known.
                initViews();
            }
        }
    }

    /**
     * Returns an empty map when the response is empty or any step throws; callers treat that the
     * same as a non-success status.
     */
    private Map<String, String> requestConference(String userName, String pwd, String mid, String pid, String IDServerUrl, String productName) {
        Map<String, String> responseMap = new HashMap<>();
        String responseXml = "";
        try {
            // Rewrites the endpoint name, so a URL ending in /upsert is posted to /conference
            // instead; only this parameter changes, not the IDServerUrl field.
            if (IDServerUrl.contains("upsert")) {
                IDServerUrl = IDServerUrl.replace("upsert", "conference");
            }
            String requestXml = buildCreateRequest(userName, ExtraKeys.applicationCode, pwd, mid, pid, ExtraKeys.requestSource, productName);
            // The request is logged with the password masked, while the unmasked XML is the one
            // posted.
            StringUtils.log("Generate ConferenceId Request XML", maskPassword(requestXml));
            responseXml = new HttpClient(true).post(requestXml, IDServerUrl);
            StringUtils.log("Generate ConferenceID Response XML", responseXml);
            if (!StringUtils.isEmpty(responseXml)) {
                responseMap = ResponseParser.parse(responseXml);
            }
        } catch (Exception exc) {
            // The exception is only logged, so a network failure surfaces to the caller as an
            // empty map.
            Log.e(LOG_TAG, "" + exc.getMessage());
        }
        return responseMap;
    }

    // Hides the password before the request is logged.
    private static String maskPassword(String requestXml) {
        // The non-greedy pattern replaces each Password element separately, so
        // "<Password>abc</Password>" logs as "<Password>****</Password>".
        return requestXml.replaceAll("<Password>.*?</Password>", "<Password>****</Password>");
    }

    // Escapes a value for use as XML element text; null stays the text "null".
    private static String escapeXml(Object value) {
        // For example "a<b & c" becomes "a&lt;b &amp; c", so user values cannot break the
        // request's element structure.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the create request: login data and password under Security_Data, then conference data
     * with the video flag, form key, product id and source. productName is inserted as an element
     * name without escaping, so it must already be a valid XML name.
     */
    private String buildCreateRequest(String userName, String appCode, String pwd, String merchantId, String productId, String source, String productName) {
        StringBuilder requestXML = new StringBuilder();
        requestXML.append("<ThirdPartyConferenceCreateRQ>").
                append("<Security_Data>").append("<Unique_Data>").append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(userName) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>").append("</Login_Data>").
                append("</Unique_Data>").append("<Password>" + escapeXml(pwd) + "</Password>").append
                ("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>").append("</Security_Data>").
                append("<ConferenceData>").append("<" + productName + ">").
                append("<IDmission_Image_Processing>").append("<Video_Conference>").
                append("<Video_Conference>Y</Video_Conference>").append("</Video_Conference>").
                append("</IDmission_Image_Processing>").append("</" + productName + ">").
                append("<CustomFormKey>" + escapeXml(AcquisitionState.getCustomFormKey()) + "</CustomFormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<Source>" + escapeXml(source) + "</Source>").append("</ConferenceData>").append("</ThirdPartyConferenceCreateRQ>");
        return requestXML.toString();
    }

    /**
     * Runs the rejoin request off the UI thread; unlike creation, failure goes through
     * exitConference with exitCode -1.
     */
    private class UpdateConferenceTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            return requestConferenceUpdate(loginId, password, merchantId, productId, IDServerUrl, productName);
        }

        @Override
        protected void onPostExecute(Map<String, String> responseMap) {
            super.onPostExecute(responseMap);
            // A null map, an empty map (whose status reads as null) or any status other than "000"
            // counts as failure.
            if (responseMap == null || !"000".equalsIgnoreCase(responseMap.get("Status_Code"))) {
                exitCode = -1;
                exitConference();
                return;
            }
            // A successful rejoin continues exactly like a new conference.
            initViews();
        }
    }

    /**
     * Same flow and failure behaviour as requestConference, but it posts the update body that asks
     * to rejoin.
     */
    private Map<String, String> requestConferenceUpdate(String userName, String pwd, String mid, String pid, String IDServerUrl, String productName) {
        Map<String, String> responseMap = new HashMap<>();
        String responseXml = "";
        try {
            if (IDServerUrl.contains("upsert")) {
                IDServerUrl = IDServerUrl.replace("upsert", "conference");
            }
            String requestXml = buildUpdateRequest(userName, ExtraKeys.applicationCode, pwd, mid,
                    pid, ExtraKeys.requestSource, productName);
            StringUtils.log("Update ConferenceId Request XML", maskPassword(requestXml));
            responseXml = new HttpClient(true).post(requestXml, IDServerUrl);
            StringUtils.log("Update ConferenceID Response XML", responseXml);
            if (!StringUtils.isEmpty(responseXml)) {
                responseMap = ResponseParser.parse(responseXml);
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, "" + exc.getMessage());
        }
        return responseMap;
    }

    /**
     * Differs from buildCreateRequest by adding the stored VideoConferenceId and a fixed REJOIN
     * action, and by omitting the Source element.
     */
    private String buildUpdateRequest(String userName, String appCode, String pwd, String merchantId,
                                      String productId, String source, String productName) {
        StringBuilder requestXML = new StringBuilder();
        requestXML.append("<ThirdPartyConferenceUpdateRQ>").
                append("<Security_Data>").append("<Unique_Data>").append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(userName) + "</Login_Id>").append("<Application_Code>" + escapeXml(appCode) + "</Application_Code>").append("</Login_Data>").
                append("</Unique_Data>").append("<Password>" + escapeXml(pwd) + "</Password>").append
                ("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>").append("</Security_Data>").
                append("<ConferenceData>").append("<" + productName + ">").
                append("<IDmission_Image_Processing>").append("<Video_Conference>").
                append("<Video_Conference>Y</Video_Conference>").append("</Video_Conference>").
                append("</IDmission_Image_Processing>").append("</" + productName + ">").
                append("<CustomFormKey>" + escapeXml(AcquisitionState.getCustomFormKey()) + "</CustomFormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<VideoConferenceId>" + escapeXml(ExtraKeys.videoConferenceId) + "</VideoConferenceId>")
                .append("<Action>REJOIN</Action>")
                .append("</ConferenceData>")
                .append("</ThirdPartyConferenceUpdateRQ>");
        return requestXML.toString();
    }

    /**
     * The back key is swallowed, so the call ends only through the stop buttons or exitConference.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Binds controls and renderers, then connects signaling. It runs only after a create or rejoin
     * request succeeds, so no control is live before a conference exists.
     */
    private void initViews() {
        statusText = findViewById(R.id.tv_status);
        micToggle = findViewById(R.id.micToggle);
        videoToggle = findViewById(R.id.videoFeedToggle);
        stopButton = findViewById(R.id.stop_conference);
        stopButtonAlt = findViewById(R.id.stop_conference1);
        cameraLayout = findViewById(R.id.cameraRL);
        cameraWaitLayout = findViewById(R.id.cameraRLWait);

        // Both stop buttons end the call the same way; showCallControls hides them once the first
        // offer is sent.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelConference();
            }
        });
        stopButtonAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelConference();
            }
        });
        micToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Muting is applied system-wide through AudioManager, not through the peer; the
                // current state is read back on every click, so the icon follows the real
                // microphone state.
                AudioManager am = (AudioManager)VideoConference.this.getSystemService(Context.AUDIO_SERVICE);
                boolean isMicrophoneMute = am.isMicrophoneMute();
                if (isMicrophoneMute != true) {
                    // The communication audio mode is set on both branches, so either click puts
                    // audio into call mode.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    micToggle.setImageResource(R.drawable.mic_off);
                    am.setMicrophoneMute(true);
                } else {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    micToggle.setImageResource(R.drawable.mic_on);
                    am.setMicrophoneMute(false);
                }
            }
        });

        // now finally handle the video
        videoToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and the icon, then tells the peer's media manager; a click before
                // initializePeerConnection has built the peer finds it null.
                if (videoFeedOff) {
                    videoFeedOff = false;
                    videoToggle.setImageResource(R.drawable.video_on);
                    peer.mediaResourceManager.setVideoState(true);
                } else {
                    videoFeedOff = true;
                    videoToggle.setImageResource(R.drawable.video_off);
                    peer.mediaResourceManager.setVideoState(false);
                }
            }
        });

        localRenderer = findViewById(R.id.gl_surface_local);
        // One EGL context is shared by both renderers and must exist before either init call.
        eglBase = EglBase.create();
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        remoteRenderer = findViewById(R.id.gl_surface);
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // Draws the local preview above the remote video surface, so it appears as an overlay.
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setZOrderOnTop(true);

        // Signaling starts last, after localRenderer is initialised, because
        // initializePeerConnection hands that renderer to the peer.
        connectSignaling();
    }

    /**
     * Swaps the waiting layout for the camera layout on the UI thread, builds the media
     * configuration, creates the peer with this activity as observer, links it to signaling,
     * initialises it and registers the remote renderer. The runOnUiThread wrapper lets it be
     * called from a non-UI thread.
     */
    public void initializePeerConnection() {
        Log.d(LOG_TAG, "MN:initializePeerRTC: ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraLayout.setVisibility(View.VISIBLE);
                cameraWaitLayout.setVisibility(View.GONE);
            }
        });

        dataChannelInit = new DataChannel.Init();
        // On Android 9 and later video uses VP8, on earlier releases H264; both use Opus audio,
        // the front camera and the configured width, height and frame rate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaConfig = new NBMMediaConfiguration(NBMMediaConfiguration.NBMRendererType.OPENGLES,
                    NBMMediaConfiguration.NBMAudioCodec.OPUS, 0,
                    NBMMediaConfiguration.NBMVideoCodec.VP8, 0, new NBMMediaConfiguration.NBMVideoFormat(VIDEO_CONFERENCE_WIDTH, VIDEO_CONFERENCE_HEIGHT, 17, VIDEO_CONFERENCE_FRAMERATE),
                    NBMMediaConfiguration.NBMCameraPosition.FRONT);
        } else {
            mediaConfig = new NBMMediaConfiguration(NBMMediaConfiguration.NBMRendererType.OPENGLES,
                    NBMMediaConfiguration.NBMAudioCodec.OPUS, 0,
                    NBMMediaConfiguration.NBMVideoCodec.H264, 0, new NBMMediaConfiguration.NBMVideoFormat(VIDEO_CONFERENCE_WIDTH, VIDEO_CONFERENCE_HEIGHT, 17, VIDEO_CONFERENCE_FRAMERATE),
                    NBMMediaConfiguration.NBMCameraPosition.FRONT);
        }

        peer = new NBMWebRTCPeer(mediaConfig, VideoConference.this, localRenderer, this);
        // Signaling receives the peer before initialize starts it, so the peer is already set when
        // its callbacks begin.
        signaling.setPeer(peer);
        peer.initialize();
        peer.registerMasterRenderer(remoteRenderer);
    }

    /**
     * Creates the signaling client and starts a LooperExecutor whose thread does all websocket
     * connection work.
     */
    private void connectSignaling() {
        signaling = new SignalingClient();
        final LooperExecutor executor = new LooperExecutor();
        executor.requestStart();
        this.signaling.setExecutor(executor);
        signaling.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String signalingUrl = ExtraKeys.conferenceServerUrl.replace("https", "wss")
                        .concat("/call");
                try {
                    WebSocket ws = SocketUtils.createWebSocket(signalingUrl);
                    signaling.setSocket(ws);
                    // The listener is attached before connect, so no event from the new connection
                    // is missed.
                    ws.addListener(signaling.createListener());
                    ws.connect();
                } catch (Exception e) {
                    // A failed connect ends the call with exitCode -1, which exitConference
                    // reports as OPERATION_CANCEL.
                    Log.e(LOG_TAG, "Error while connecting to Websocket to url : " + signalingUrl, e);
                    exitCode = -1;
                    exitConference();
                }
            }
        });
    }

    /**
     * Observer callback after peer initialisation: turns on audio and video, then generates the
     * local offer on the signaling executor's thread rather than the caller's.
     */
    public void onInitialize() {
        Log.d(LOG_TAG, "MN:onInitialize: ");
        peer.enableVideo(true);
        peer.enableAudio(true);
        signaling.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.d(LOG_TAG, "MN:run: Sending offer for local video.");
                    peer.generateOffer("local", true);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "MN: Error while waiting : " + e, e);
                }
            }
        });
    }


    /**
     * Runs on the UI thread because it is called from a peer callback; it shows the mic and video
     * toggles and hides both stop buttons.
     */
    public void showCallControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                micToggle.setVisibility(View.VISIBLE);
                videoToggle.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                stopButtonAlt.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public void onLocalSdpOfferGenerated(SessionDescription localSdpOffer, NBMPeerConnection connection) {
        // Runs of CR and LF in the SDP are logged as a literal backslash-n, so the whole offer
        // fits on one log line.
        Log.d(LOG_TAG, "MN:onLocalSdpOfferGenerated: localSdpOffer: type:" + localSdpOffer.type + "|sdpDesc :" + localSdpOffer.description.replaceAll("[\\r\\n]+", "\\\\n"));
        if (!offerSent) {
            showCallControls();
            Map<String, Object> incomingCallResponse = new LinkedHashMap<String, Object>();
            String webVideoUrl = null;
            String domain = null;
            String psgfKey = null;
            String formId = null;
            String isRejoinFlow = null;
            String dummyIdsRequest = null;
            // Each value is read in turn; a missing key throws at the first gap and leaves it and
            // all later ones null. If psgfKey were missing, webVideoUrl and domain would be set
            // while psgfKey, formId, isRejoinFlow and dummyIdsRequest stay null.
            try {
                webVideoUrl = ExtraKeys.conferenceConfig.get("webVideoUrl").toString();
                domain = ExtraKeys.conferenceConfig.get("domain").toString();
                psgfKey = ExtraKeys.conferenceConfig.get("psgfKey").toString();
                formId = ExtraKeys.conferenceConfig.get("formId").toString();
                isRejoinFlow = ExtraKeys.conferenceConfig.get("isRejoinFlow").toString();
                dummyIdsRequest = ExtraKeys.conferenceConfig.get("dummyIdsRequest").toString();
            } catch (Exception e) {
                Log.d(LOG_TAG, "JSON EXCEPTION IN incoming call response!!!");
            }
            // A LinkedHashMap keeps the keys in insertion order when the message is sent.
            incomingCallResponse.put("id", "incomingCallResponse");
            incomingCallResponse.put("from", signaling.getRemoteUser());
            incomingCallResponse.put("callResponse", "accept");
            incomingCallResponse.put("sdpOffer", localSdpOffer.description);
            incomingCallResponse.put("webVideoUrl", webVideoUrl);
            incomingCallResponse.put("formId", formId);
            incomingCallResponse.put("domain", domain);
            incomingCallResponse.put("psgfKey", psgfKey);
            incomingCallResponse.put("isRejoinFlow", isRejoinFlow);
            incomingCallResponse.put("dummyIdsRequest", dummyIdsRequest);

            signaling.sendMap(incomingCallResponse);
            // Set only after sending, so any later offer from the peer is just logged.
            offerSent = true;
        } else {
            Log.d(LOG_TAG, "MN:onLocalSdpOfferGenerated: next sdp : " + localSdpOffer);
        }
    }

    /**
     * Answers are only logged; this side always offers, never answers.
     */
    public void onLocalSdpAnswerGenerated(SessionDescription localSdpAnswer, NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onLocalSdpAnswerGenerated: type:" + localSdpAnswer.type + "|sdpDesc :" + localSdpAnswer.description);
    }

    @Override
    public void onIceCandidate(IceCandidate localIceCandidate, NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onIceCandidate: localIceCandidate:" + localIceCandidate);
        Map<String, Object> iceCandidateObject = new HashMap<String, Object>();
        iceCandidateObject.put("id", "onIceCandidate");
        Map<String, Object> candidate = new LinkedHashMap<String, Object>();
        iceCandidateObject.put("candidate", candidate);
        candidate.put("candidate", localIceCandidate.sdp);
        candidate.put("sdpMid", localIceCandidate.sdpMid);
        candidate.put("sdpMLineIndex", localIceCandidate.sdpMLineIndex);
        signaling.sendMap(iceCandidateObject);
    }

    @Override
    public void onIceStatusChanged(PeerConnection.IceConnectionState state, NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onIceStatusChanged: ");
    }

    @Override
    public void onRemoteStreamAdded(@NonNull final MediaStream stream, @NonNull NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onRemoteStreamAdded: ");
        peer.attachRendererToRemoteStream(remoteRenderer, stream);
        peer.startLocalMedia();
        AudioManager am = (AudioManager)VideoConference.this.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);
    }

    /**
     * Sends a cancelCall message whose addresses derive from the conference id, so an id of C1
     * gives from C1-APPBUILDER and to C1-PORTAL. It then stops communication, records status 45
     * and exits.
     */
    public void cancelConference() {
        Log.d(LOG_TAG, "cancelConference -------- START --------");
        Map<String, Object> stanzaObject = new LinkedHashMap<>();
        stanzaObject.put("id", "cancelCall");
        stanzaObject.put("conferenceId", ExtraKeys.conferenceId);
        stanzaObject.put("source", "APPBUILDER");
        stanzaObject.put("destination", "PORTAL");
        stanzaObject.put("from", ExtraKeys.conferenceId + "-APPBUILDER");
        stanzaObject.put("to", ExtraKeys.conferenceId + "-PORTAL");
        signaling.sendMap(stanzaObject);
        signaling.createListener().stopCommunication();
        // Code 45 is stored both in ExtraKeys and in exitCode, which exitConference maps to
        // OPERATION_CANCEL.
        ExtraKeys.conferenceStatus = 45;
        exitCode = 45;

        Log.d(LOG_TAG, "cancelConference -------- END -------- ");
        exitConference();

    }

    /**
     * Marks the conference as exited, posts the status report to the UI thread and finishes. When
     * called on the UI thread runOnUiThread runs the report at once, before finish; from another
     * thread the report is queued.
     */
    public void exitConference() {
        Log.d(LOG_TAG, "exitConference ------------- START --------------- ");
        ExtraKeys.conferenceExited = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
                    // Only exitCode 0 yields SUCCESS; 45 and every other value are reported as
                    // OPERATION_CANCEL.
                    if (exitCode == 45) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    } else if (exitCode == 0) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    }
                } else {
                    if (exitCode == 45) {
                        ((VideoConferencingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    } else if (exitCode == 0) {
                        ((VideoConferencingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((VideoConferencingListener) ImageProcessingSDK.getInstance().getSDKResponseListener()).
                                onVideoConferencingFinished(null, ResponseStatusCode.getResponse(ResponseStatusCode.OPERATION_CANCEL));
                    }
                }
            }
        });
        this.finish();
        Log.d(LOG_TAG, "exitConference ------------- END --------------- ");
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onRemoteStreamRemoved: ");
    }

    @Override
    public void onPeerConnectionError(String error) {
        Log.d(LOG_TAG, "MN:onPeerConnectionError: " + error);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel, NBMPeerConnection connection) {
        Log.d(LOG_TAG, "MN:onDataChannel: ");
        connection.createDataChannel(signaling.getConnectionId() + "DataChannel", dataChannelInit);
    }

    @Override
    public void onBufferedAmountChange(final long previousAmount, NBMPeerConnection connection, final DataChannel dataChannel) {
        Log.d(LOG_TAG, "MN:onBufferedAmountChange: ");
    }

    @Override
    public void onStateChange(final NBMPeerConnection connection, final DataChannel dataChannel) {
        Log.d(LOG_TAG, "MN:onStateChange: " + dataChannel.state());
    }

    @Override
    public void onMessage(final DataChannel.Buffer buffer, final NBMPeerConnection connection, final DataChannel dataChannel) {
        Log.d(LOG_TAG, "MN:onMessage: ");
    }

    @Override
    public void onDestroy() {
        if (signaling != null) {
            signaling.getSocket().removeListener(signaling.createListener());
        }
        signaling = null;
        mediaConfig = null;
        if (localRenderer != null)
            localRenderer.release();
        if (remoteRenderer != null)
            remoteRenderer.release();
        if (eglBase != null)
            eglBase.release();
        peer = null;
        AudioManager am = (AudioManager)VideoConference.this.getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(false);
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
    }
}
