/*
 * Tests CardDetectionActivity under Robolectric. Each test launches the activity with login and
 * product extras, and with an IDServerUrl that points at a fresh local IdServer. The tests check
 * that the activity either asks for the camera or starts the card.io scan with expiry and card
 * image required. They then feed back a scan result, a cancellation or a permission denial, and
 * check the single callback the RecordingListener receives. The success test also polls the server
 * for the XML the activity posted. Every test gets its own server and listener from start, and
 * stop shuts the server down.
 */
package com.fenmevia.carddetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.servers.IdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

@RunWith(RobolectricTestRunner.class)
public class CardDetectionActivityTest {

    /**
     * Local server whose url becomes the IDServerUrl extra; its requests list collects the bodies
     * the activity posts.
     */
    private IdServer server;
    private RecordingListener listener;

    @Before
    public void start() throws Exception {
        server = new IdServer();
        // The SDK must be started with this listener before launch, or the activity's callbacks
        // have nowhere to go.
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * setup() drives the activity through create, start and resume, so the permission request or
     * the scan launch has already happened when this returns.
     */
    private CardDetectionActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardDetectionActivity.class)
                .putExtra("loginId", "agent").putExtra("password", "secret")
                .putExtra("applicationCode", "APP").putExtra("merchantId", "M1")
                .putExtra("productId", "920").putExtra("productName", "Card_Product")
                .putExtra("IDServerUrl", server.url("/upsert"));
        return Robolectric.buildActivity(CardDetectionActivity.class, intent).setup().get();
    }

    /** A 600x400 card whose name band (80-88% of its height, left 70%) reads JOHN SMITH. */
    private static byte[] cardImage() {
        // Baseline 346 of 400 is 86.5% of the height, inside the 80-88% band, and x = 20 lies in
        // the left 70% (0-420 px).
        Bitmap card = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(26);
        canvas.drawText("JOHN SMITH", 20, 346, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void aScannedCardIsReportedWithTheHoldersName() throws Exception {
        // Granting the camera before launch makes the activity start the scan at once instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionActivity activity = launch();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, false));

        Intent result = new Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 7, 2027, null, null, null))
                .putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, cardImage());
        // The test answers with RESULT_SCAN_SUPPRESSED and expects the success path, with the
        // expiry month unpadded ("7/2027").
        shadowOf(activity).receiveResult(scan.intent, CardIOActivity.RESULT_SCAN_SUPPRESSED, result);
        // Idles the main looper until the one callback arrives, for up to ten seconds.
        listener.await(1);

        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        assertEquals("VISA", listener.lastMap.get("CardType"));
        assertEquals("4111111111111111", listener.lastMap.get("CardNumber"));
        assertEquals("7/2027", listener.lastMap.get("CardExpiryDate"));
        assertEquals("JOHN SMITH", listener.lastMap.get("CardHolderName"));
        assertFalse(listener.lastMap.get("CARD").isEmpty());
        assertTrue(activity.isFinishing());

        // The posted request is awaited separately, polling every 20 ms for up to ten seconds,
        // rather than assumed to have arrived by the time the listener was called.
        long end = System.currentTimeMillis() + 10000;
        while (server.requests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // If nothing arrived in time, get(0) throws and fails the test.
        String sent = server.requests.get(0);
        assertTrue(sent.contains("<Card_Number>4111111111111111</Card_Number><Card_Type>VISA</Card_Type><Expiry_Date>7/2027</Expiry_Date>"));
        // The product name is used as an XML element name, so it must be a valid one.
        assertTrue(sent.contains("<Card_Product>"));
    }

    @Test
    public void noScanResultIsCardNotDetected() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionActivity activity = launch();
        // A cancelled scan with null data must give CARD_NOT_DETECTED and an empty map, not a null
        // one.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        listener.await(1);
        assertTrue(listener.got(ResponseStatusCode.CARD_NOT_DETECTED));
        assertTrue(listener.lastMap.isEmpty());
    }

    @Test
    public void theCameraIsAskedForAndADenialIsReported() throws Exception {
        // Without the camera grant, launching only requests CAMERA, and the listener stays silent
        // until the answer comes.
        CardDetectionActivity activity = launch();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(listener.calls.isEmpty());
        // The permission answer is delivered by calling the activity directly; a denial reports
        // PERMISSION_NOT_GRANTED and finishes the activity.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        listener.await(1);
        assertTrue(listener.got(ResponseStatusCode.PERMISSION_NOT_GRANTED));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ocrDigitsBecomeTheLettersTheyResemble() {
        // Traced: 6→G, 9→S, 5→S, 2→Z, 0→O, 1→I, 8→B, |→I, 3→B, 7→P.
        assertEquals("GSSZOIBIBP", CardDetectionActivity.correctOcrCharacters("6952018|37"));
    }

    @Test
    public void theRequestEscapesItsTextAndRejectsAnInvalidProductName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CardDetectionActivity activity = launch();
        // The arguments run loginId, applicationCode, password, merchantId, productId,
        // productName, then two empty strings; the text values have &, <, >, ' and " escaped.
        String xml = activity.buildRequestXml("a&b", "APP", "<p'\">", "M1", "920", "Card_Product", "", "");
        assertTrue(xml.contains("<Login_Id>a&amp;b</Login_Id>"));
        assertTrue(xml.contains("<Password>&lt;p&apos;&quot;&gt;</Password>"));
        try {
            // A space makes "Card Product" an invalid element name, so building the request throws
            // IllegalArgumentException.
            activity.buildRequestXml("a", "APP", "p", "M1", "920", "Card Product", "", "");
            fail("a product name with a space is no XML name");
        } catch (IllegalArgumentException expected) {
        }
    }
}
