/*
 * Tests FaceMatchingActivity, which posts a face-matching request to a local IdServer during setup
 * and reports the server's answer. The activity takes its images from ImageStore and from the
 * static AcquisitionState maps, reads the simulated location, and turns the JSON extras into
 * nested XML. start creates the server and the listener, grants location, stores four distinct
 * image strings so each one can be traced in the request, and clears the static maps. The tests
 * check which images were sent, the location, the escaping of markup and the error path.
 */
package com.fenmevia.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.servers.IdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchingActivityTest {

    private IdServer server;
    private RecordingListener listener;

    @Before
    public void start() throws Exception {
        // A new server is created for every test and stopped in stop.
        server = new IdServer();
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        // Location permission is granted so that the activity can read the simulated fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The distinct strings show exactly which stored image ended up in which element of the
        // request.
        ImageStore.setFaceImage("FACE");
        ImageStore.setProcessedFaceImage("PROCESSED_FACE_IMAGE");
        ImageStore.setIdFrontImage("ID_FRONT");
        ImageStore.setIdBackImage("ID_BACK");
        // These maps are static and outlive a test, so they are cleared to keep entries from
        // leaking between tests.
        AcquisitionState.capturedImages.clear();
        AcquisitionState.processedImages.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * faceImageType and idImageType choose between plain and processed images; each JSON object
     * becomes a nested XML block.
     */
    private Intent request(String faceImageType, String idImageType) {
        return new Intent(RuntimeEnvironment.getApplication(), FaceMatchingActivity.class)
                .putExtra("loginId", "agent").putExtra("password", "secret")
                .putExtra("applicationCode", "APP").putExtra("merchantId", "M1")
                .putExtra("productId", "920").putExtra("productName", "Identity_Validation")
                .putExtra("IDServerUrl", server.url("/upsert"))
                .putExtra("faceImageType", faceImageType).putExtra("idImageType", idImageType)
                .putExtra("additionalDataJSON", "{\"Branch\":\"A&B\"}")
                .putExtra("employeeDataJSON", "{\"Employee_Code\":\"E7\"}");
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Feeds the fix through the shadow LocationManager for the activity to read.
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void theServersAnswerReachesTheListener() throws Exception {
        // The "BACK" entry makes the activity send a back image, whose content comes from
        // ImageStore ("ID_BACK") and not from this map value.
        AcquisitionState.processedImages.put("FRONT_PROCESSED", "PROCESSED_FRONT");
        AcquisitionState.capturedImages.put("BACK", "back.jpg");
        locate(12.5, 45.25);
        // PROCESSED_FACE selects ImageStore's processed face, and PROCESSED_ID_FRONT selects the
        // processedImages value under "FRONT_PROCESSED".
        Robolectric.buildActivity(FaceMatchingActivity.class, request("PROCESSED_FACE", "PROCESSED_ID_FRONT")).setup();
        listener.await(1);

        assertEquals("onFaceDetectionResultAvailable", listener.calls.get(0));
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        // The map passes on the server's status code, the product id and the form key from
        // AcquisitionState.
        assertEquals("000", listener.lastMap.get("Status_Code"));
        assertEquals("920", listener.lastMap.get("ProductId"));
        assertEquals(AcquisitionState.getFormKey(), listener.lastMap.get("FormKey"));

        String sent = server.requests.get(0);
        assertTrue(sent.contains("<Live_Customer_Photo>PROCESSED_FACE_IMAGE</Live_Customer_Photo>"));
        assertTrue(sent.contains("<Customer_Photo_for_Face_Matching>PROCESSED_FRONT</Customer_Photo_for_Face_Matching>"));
        assertTrue(sent.contains("<ID_Image_Back>ID_BACK</ID_Image_Back>"));
        // JSON keys become element names, and the value "A&B" is escaped to A&amp;B.
        assertTrue(sent.contains("<Additional_Data><Branch>A&amp;B</Branch></Additional_Data>"));
        assertTrue(sent.contains("<Employee_Information><Employee_Code>E7</Employee_Code></Employee_Information>"));
        assertTrue(sent.contains("<GeoLocationDetail><Latitude>12.5</Latitude><Longitude>45.25</Longitude></GeoLocationDetail>"));
    }

    @Test
    public void theDefaultsSendThePlainImagesAndALatitudeBelowOne() throws Exception {
        // A latitude below one must come through unchanged as "0.7".
        locate(0.7, 45.25);
        // Empty types fall back to the plain FACE and ID_FRONT images; with no "BACK" entry, the
        // back element is present but empty.
        Robolectric.buildActivity(FaceMatchingActivity.class, request("", "")).setup();
        listener.await(1);

        String sent = server.requests.get(0);
        assertTrue(sent.contains("<Live_Customer_Photo>FACE</Live_Customer_Photo>"));
        assertTrue(sent.contains("<Customer_Photo_for_Face_Matching>ID_FRONT</Customer_Photo_for_Face_Matching>"));
        assertTrue(sent.contains("<ID_Image_Back></ID_Image_Back>"));
        assertTrue(sent.contains("<GeoLocationDetail><Latitude>0.7</Latitude><Longitude>45.25</Longitude></GeoLocationDetail>"));
    }

    @Test
    public void markupInThePasswordIsEscaped() throws Exception {
        // Calling putExtra again replaces the earlier password.
        Robolectric.buildActivity(FaceMatchingActivity.class, request("", "").putExtra("password", "p&<w>")).setup();
        listener.await(1);

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertTrue(server.requests.get(0).contains("<Password>p&amp;&lt;w&gt;</Password>"));
    }

    @Test
    public void aServerThatAnswersNothingIsAnError() throws Exception {
        // With a silent server, the activity must report SOME_ERROR_OCCURRED with an empty map.
        server.silent = true;
        Robolectric.buildActivity(FaceMatchingActivity.class, request("", "")).setup();
        listener.await(1);

        assertTrue(listener.got(ResponseStatusCode.SOME_ERROR_OCCURRED));
        assertTrue(listener.lastMap.isEmpty());
    }
}
