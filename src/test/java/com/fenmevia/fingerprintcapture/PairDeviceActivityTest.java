/*
 * Robolectric tests drive the reader pairing screen. Each test starts the SDK with a recording
 * listener, opens the activity, picks a reader type in the spinner, edits the timeout and image
 * size fields and taps Pair. The pair helper idles the main looper until the screen answers with a
 * toast, a timeout error or a reconnect dialog, so the asserts read the outcome only after the
 * activity's posted work has run. Results reaching the application are checked through the
 * listener's recorded calls and last map; a refused input must leave that listener untouched.
 */
package com.fenmevia.fingerprintcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenmevia.client.RecordingListener;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.imageprocessing.AppitApp;
import com.fenmevia.imageprocessing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PairDeviceActivityTest {

    /**
     * Holds each status and map the SDK hands back; tests read calls, got() and lastMap from it.
     */
    private RecordingListener listener;
    private PairDeviceActivity activity;
    private EditText timeout;

    @Before
    public void start() {
        // The SDK is started from a separate plain Activity before PairDeviceActivity is built, so
        // the pair screen already has a listener to report to.
        listener = RecordingListener.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        activity = Robolectric.buildActivity(PairDeviceActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the views are in their first state
        // before any test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        timeout = activity.findViewById(R.id.timeout_value_edttxt);
    }

    /**
     * Selecting a spinner item only reaches its listener once the looper runs, so the idle is
     * needed before checking which fields appeared.
     */
    private void pick(int position) {
        ((Spinner) activity.findViewById(R.id.device_type_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a USB device with the shadow UsbManager, with permission granted. Its name is set
     * by reflection because UsbDevice offers no public setter for it.
     */
    private void attachReader() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
    }

    /**
     * ProgressDialog extends AlertDialog, so a progress dialog would otherwise be taken for the
     * reconnect prompt; in that case, or when no dialog has shown, this returns null.
     */
    private static AlertDialog reconnectDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog ? null : dialog;
    }

    /** Taps Pair and idles the main looper until a toast or the reconnect dialog shows, for at most ten seconds. */
    private void pair() throws InterruptedException {
        // Clears earlier toasts so the loop waits for one caused by this tap.
        ShadowToast.reset();
        activity.findViewById(R.id.pairAndConnectBt).performClick();
        long end = System.currentTimeMillis() + 10000;
        // A refused timeout shows a field error and no toast, so the error ends the wait too.
        // After ten seconds the loop gives up without failing and leaves the asserts to report.
        // The sleep lets background threads progress between idles.
        while (ShadowToast.getLatestToast() == null && reconnectDialog() == null
                && timeout.getError() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void pairingAnAttachedReaderReportsItsSettings() throws Exception {
        Spinner spinner = activity.findViewById(R.id.device_type_spinner);
        // Before any pick, only the spinner is usable: the Pair button and the timeout row stay
        // hidden.
        assertEquals(4, spinner.getCount());
        assertEquals("IB Watson Mini", spinner.getItemAtPosition(1).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pairAndConnectBt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.timeout_container).getVisibility());

        pick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pairAndConnectBt).getVisibility());
        // Choosing the Watson Mini fills in its defaults: a timeout of 50 and a minimum image size
        // of 20.
        assertEquals("50", timeout.getText().toString());
        assertEquals("20", ((EditText) activity.findViewById(R.id.min_img_size_edttxt)).getText().toString());

        attachReader();
        // 30 lies inside the accepted 20 to 90 range, so pairing goes ahead and the listener later
        // reports it as DeviceTimeout.
        timeout.setText("30");
        // In capture mode 2 the Watson Mini's probe asks the application's reader whether it is
        // ready to swipe.
        ExtraKeys.captureMode = 2;
        // The finally puts the static capture mode back, so later tests don't run in mode 2 even
        // if this one fails.
        try {
            pair();
            listener.await(1);
        } finally {
            ExtraKeys.captureMode = 0;
        }

        assertEquals(activity.getString(R.string.device_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(listener.got(ResponseStatusCode.SUCCESS));
        // The success map carries the type name together with the typed timeout and image size,
        // all as strings.
        assertEquals("IB Watson Mini", listener.lastMap.get("DeviceType"));
        assertEquals("30", listener.lastMap.get("DeviceTimeout"));
        assertEquals("20", listener.lastMap.get("ImageSize"));
        // On success the activity finishes, and the application's device object reports that it is
        // ready to swipe.
        assertTrue(activity.isFinishing());
        assertTrue(((AppitApp) activity.getApplication()).getFingerprintDevice().isReadyToSwipe());
    }

    @Test
    public void theTimeoutMustLieFromTwentyToNinetySeconds() throws Exception {
        // No reader is attached. Every case here must be stopped by validation, and the empty
        // listener at the end confirms this.
        pick(2);
        timeout.setText("19");
        pair();
        assertEquals(activity.getString(R.string.minimun_fingerprint_device_timeout), timeout.getError().toString());
        timeout.setText("91");
        pair();
        assertEquals(activity.getString(R.string.maximum_fingerprint_device_timeout), timeout.getError().toString());
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), yet it still gets the maximum
        // error rather than a crash. The old error is cleared first so that pair() waits for a
        // fresh one.
        timeout.setText("99999999999");
        timeout.setError(null);
        pair();
        assertEquals(activity.getString(R.string.maximum_fingerprint_device_timeout), timeout.getError().toString());
        // Both bounds are accepted. With no error shown, pair() runs until a toast appears or ten
        // seconds have passed.
        for (String bound : new String[]{"20", "90"}) {
            timeout.setText(bound);
            timeout.setError(null);
            pair();
            assertNull(timeout.getError());
        }
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void anEmptyImageSizeIsRefused() {
        pick(2);
        EditText imageSize = activity.findViewById(R.id.min_img_size_edttxt);
        imageSize.setText("");
        // Clicked without pair(): the error is read straight after the click, so the image size
        // check happens on the click itself.
        activity.findViewById(R.id.pairAndConnectBt).performClick();
        assertEquals(activity.getString(R.string.enter_image_size), imageSize.getError().toString());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void withoutAReaderTheSecondTryOffersToReconnect() throws Exception {
        // With no USB device present, the first attempt only asks the user to try again. The
        // second attempt shows the reconnect dialog, so failed attempts are counted across taps.
        pick(3);
        pair();
        assertEquals(activity.getString(R.string.please_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(reconnectDialog());
        pair();
        assertTrue(reconnectDialog().isShowing());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void backCancelsWithAnEmptyMap() {
        // Back reports OPERATION_CANCEL and an empty map, with no pairing data.
        activity.onBackPressed();
        assertTrue(listener.got(ResponseStatusCode.OPERATION_CANCEL));
        assertTrue(listener.lastMap.isEmpty());
    }
}
