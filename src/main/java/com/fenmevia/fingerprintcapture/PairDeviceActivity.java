/*
 * Lets the user pick a USB fingerprint reader from a spinner, set its capture timeout and minimum
 * image size, and pair with it. It then reports the outcome to the SDK listener and closes.
 * Selecting an option writes the type into preferences and into the static DeviceConfig and
 * ExtraKeys fields. The pair button checks the inputs, saves them and starts UsbConnectTask, which
 * connects to the reader and probes it off the UI thread. Its result either returns success, asks
 * the user to replug through a dialog that restarts the task, or shows a retry message. Pressing
 * back reports a cancel instead.
 */
package com.fenmevia.fingerprintcapture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.fenmevia.core.logging.ResultLogger;
import com.fenmevia.common.ActivityConfigurer;
import com.fenmevia.common.ExtraKeys;
import com.fenmevia.common.PreferenceStore;
import com.fenmevia.common.StringUtils;
import com.fenmevia.base.device.DeviceConfig;
import com.fenmevia.client.FingerprintCaptureListener;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.imageprocessing.AppitApp;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.peripheral.FingerprintPeripheral;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PairDeviceActivity extends AppCompatActivity {

    private ArrayList<DeviceOption> deviceList = new ArrayList<DeviceOption>();
    private Spinner deviceTypeSpinner;
    private LinearLayout timeoutContainer;
    private LinearLayout minImgSizeContainer;
    private LinearLayout footerLayout;
    private EditText timeoutEdit;
    private EditText imgSizeEdit;
    private Button pairButton;
    private DeviceOption selectedDevice;
    /**
     * This is read again from the application context in connectAppIt before each connect.
     */
    private AppitApp appItApp = null;
    /**
     * Only returnSuccess fills this map, and it is sent to the listener on success; a cancel sends
     * a fresh empty map instead.
     */
    private HashMap<String, String> resultMap = new HashMap<String, String>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pair_device_activity_layout);
        setTitle(R.string.connect_device);
        ActivityConfigurer.configure(this, false);
        appItApp = ((AppitApp)getApplicationContext());
        // populateDevices must run before initViews, which builds the spinner adapter over
        // deviceList.
        populateDevices();
        initViews();
    }

    private void initViews() {
        deviceTypeSpinner = findViewById(R.id.device_type_spinner);
        timeoutContainer = findViewById(R.id.timeout_container);
        timeoutEdit = findViewById(R.id.timeout_value_edttxt);
        minImgSizeContainer = findViewById(R.id.min_img_size_container);
        imgSizeEdit = findViewById(R.id.min_img_size_edttxt);
        footerLayout = findViewById(R.id.llFooter);
        pairButton = findViewById(R.id.pairAndConnectBt);

        ArrayAdapter deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, deviceList);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceTypeSpinner.setAdapter(deviceAdapter);
        deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                DeviceOption deviceOption = (DeviceOption) adapterView.getItemAtPosition(position);
                selectedDevice = deviceOption;
                // The placeholder entry hides the inputs and the pair button; the click handler
                // still rejects it on its own check.
                if(deviceOption.getDeviceType().equals(DeviceOption.NO_DEVICE)) {
                    timeoutContainer.setVisibility(View.GONE);
                    minImgSizeContainer.setVisibility(View.GONE);
                    pairButton.setVisibility(View.GONE);
                } else {
                    timeoutContainer.setVisibility(View.VISIBLE);
                    minImgSizeContainer.setVisibility(View.VISIBLE);
                    pairButton.setVisibility(View.VISIBLE);
                    // Each selection overwrites both fields with the option's stored timeout and
                    // image size, so edits made for another device are lost.
                    timeoutEdit.setText(deviceOption.getTimeout()+"");
                    imgSizeEdit.setText(deviceOption.getImageSize()+"");
                }
                // Any selection, the placeholder included, resets the retry count and records the
                // type in preferences and in the static config that doInBackground and the probe
                // compare against.
                ExtraKeys.connectAttemptCount=0;
                PreferenceStore.putString("deviceType", selectedDevice.getDeviceType());
                DeviceConfig.selectedDeviceType=selectedDevice.getDeviceType();
                DeviceConfig.usbDeviceSelected=deviceOption.isUsbDevice();
                ExtraKeys.deviceTypeChanged = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedDevice == null || selectedDevice.getDeviceType().equals(DeviceOption.NO_DEVICE)) {
                    Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.please_select_fingerprint_device), Toast.LENGTH_LONG).show();
                    return;
                }
                // Every option except the placeholder is a USB one, so with the shown list this
                // branch is always taken once the check above passes.
                if(selectedDevice.isUsbDevice()) {
                    String timeoutText = timeoutEdit.getText() + "";
                    // The timeout must be 20 to 90 inclusive. Text that is no int, such as a
                    // number too long for one, counts as too large.
                    if (TextUtils.isEmpty(timeoutText) || NumberUtils.toInt(timeoutText, Integer.MAX_VALUE) < 20) {
                        timeoutEdit.setError(getResources().getString(R.string.minimun_fingerprint_device_timeout));
                        return;
                    }
                    // Examples: "15" stops at the check above, "95" and "abc" stop here, and "45"
                    // passes both.
                    if (TextUtils.isEmpty(timeoutText) || NumberUtils.toInt(timeoutText, Integer.MAX_VALUE) > 90) {
                        timeoutEdit.setError(getResources().getString(R.string.maximum_fingerprint_device_timeout));
                        return;
                    }
                    String imageSizeText = imgSizeEdit.getText() + "";
                    // The image size gets no range check, but it must be an int.
                    if (NumberUtils.toInt(imageSizeText, -1) < 0) {
                        imgSizeEdit.setError(getResources().getString(R.string.enter_image_size));
                        return;
                    }
                    // Neither parse can throw here, because the checks above already proved each
                    // text is an int.
                    selectedDevice.setImageSize(Integer.parseInt(imageSizeText));
                    selectedDevice.setTimeout(Integer.parseInt(timeoutText)); //saving timeout in device also

                    // The timeout is saved before the task starts because the capture probe reads
                    // this preference back and restores it afterwards.
                    PreferenceStore.putString("ACTUAL_DEVICE_TIMEOUT_VALUE", timeoutText);
                    PreferenceStore.saveImageSize(imageSizeText);
                    new UsbConnectTask().execute();
                }
            }
        });

    }

    private void populateDevices() {
        // The placeholder is added first, so it is the spinner's initial entry; it has zero values
        // and no connection settings.
        deviceList.add(new DeviceOption(DeviceOption.NO_DEVICE, 0, 0, 0, false, null));
        deviceList.add(new DeviceOption(DeviceOption.FIRST_USB_DEVICE, 50, 20, 3, true, DeviceConfig.defaultUsbSettings));
        deviceList.add(new DeviceOption(DeviceOption.SECOND_USB_DEVICE, 50, 20, 3, true, DeviceConfig.defaultUsbSettings));
        deviceList.add(new DeviceOption(DeviceOption.THIRD_USB_DEVICE, 50, 20, 3, true, DeviceConfig.defaultUsbSettings));
    }

    class UsbConnectTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PairDeviceActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.connecting));
        }

        @Override
        protected String doInBackground(String... params) {
            // noUSBDevice has no branch in onPostExecute, so this result only dismisses the
            // progress dialog.
            if(selectedDevice == null || !selectedDevice.isUsbDevice()) {
                Log.d("PAIR_DEVICE", "::::noUSBDevice ");
                return "noUSBDevice";
            }
            String status = "noUSBDevice";

            Log.d("PAIR_DEVICE", ":::USBConnectTask:::USB_connect");
            // A null device means connectAppIt failed or the application gave no device; both
            // count as a retryable failure.
            FingerprintPeripheral device = getFingerprintDevice();
            if (device != null) {
                if (device.connect()) {
                    // One named model skips the readiness check after connecting; every other
                    // model must report ready, or the user is asked to replug.
                    if(DeviceConfig.selectedDeviceType.equals("Morpho MSO1300E2") || device.isReadyToSwipe()) {
                        // runFingerprintCapture blocks this background thread until its probe
                        // finishes.
                        if(runFingerprintCapture()) {
                            Log.d("PAIR_DEVICE", "::::success:::");
                            return "success";
                        } else {
                            Log.d("PAIR_DEVICE", "::::usbReconnect inform:::runUSBFingerprintInExecutorService false");
                            status = "usbReconnect";
                        }
                    } else {
                        Log.d("PAIR_DEVICE", "::::usbReconnect:::isReadyToSwipe false");
                        status = "usbReconnect";
                    }
                } else {
                    Log.d("PAIR_DEVICE", ":::tryAgain::::device.connect false");
                    status = "tryAgain";
                }
            } else {
                Log.d("PAIR_DEVICE", "::::tryAgain:::device null");
                status = "tryAgain";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            try {
                // Dismissal errors are printed and ignored, and the field is cleared either way,
                // so the status handling below always runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ie){
                ie.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                progressDialog = null;
            }
            // Only one status string can match, so at most one of the branches below acts.
            if (status != null && status.equals("success")) {
                ExtraKeys.deviceConnected=true;
                Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.device_connected), Toast.LENGTH_LONG).show();
                DeviceConfig.connectionState=null;
                returnSuccess();
            }
            if (status != null && status.equals("usbReconnect")) {
                showReconnectDialog();
            }
            if(status != null && status.equals("notSupported")){
                Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.device_not_supported_msg), Toast.LENGTH_LONG).show();
            }
            if (status != null && status.equals("tryAgain")) {
                // The static counter lasts across tasks: a first failure shows a toast (0 to 1),
                // and a second in a row opens the replug dialog (1 to 2), which resets it to 0.
                ExtraKeys.connectAttemptCount++;
                if (ExtraKeys.connectAttemptCount > 1) {
                    showReconnectDialog();
                } else {
                    Toast.makeText(PairDeviceActivity.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Connects through the application object on every call, then hands back the application's
     * device, or null when connecting failed.
     */
    private FingerprintPeripheral getFingerprintDevice() {
        if(!connectAppIt())
            return null;
        else
            return appItApp.getFingerprintDevice();
    }

    public boolean connectAppIt() {
        try {
            // Any exception from the cast or from connectDevice is logged and reported as false,
            // so callers only see a boolean.
            appItApp = ((AppitApp)getApplicationContext());
            if(appItApp == null) {
                return false;
            } else {
                // This uses the static DeviceConfig.connectionSettings, not the settings stored on
                // the selected option.
                appItApp.connectDevice(selectedDevice.getDeviceType(), DeviceConfig.connectionSettings);
                return true;
            }
        } catch (Exception ex) {
            Log.d("PAIR_DEVICE", "APPIT:AppItService:catch:getApplicationContext is null");
            Log.e("PAIR_DEVICE",ex.getMessage());
            return false;
        }

    }

    /**
     * Runs the probe on a one-thread executor and waits for it; an exception while waiting, or one
     * thrown out of the probe task, yields false.
     */
    public Boolean runFingerprintCapture() {
        ResultLogger.log("WebTemp", "WebCancelScan", Boolean.valueOf(false), ActivityConfigurer.getContext());
        AtomicBoolean result = new AtomicBoolean();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future future = executor.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                return probeDevice();
            }

            public Boolean probeDevice() {
                String actualTimeOutTimeStr = "";
                try {
                    // The saved timeout, or 50 when none is saved, is kept aside so it can be
                    // written back after the probe.
                    if (StringUtils.isEmpty(PreferenceStore.getString("ACTUAL_DEVICE_TIMEOUT_VALUE", ""))) {
                        PreferenceStore.putString("ACTUAL_DEVICE_TIMEOUT_VALUE", "50");
                        actualTimeOutTimeStr = "50";
                    } else {
                        actualTimeOutTimeStr = PreferenceStore.getString("ACTUAL_DEVICE_TIMEOUT_VALUE", "");
                    }
                    // During the probe the stored timeout is 1; the line after the try and catch
                    // restores the kept value even when the probe throws an Exception.
                    PreferenceStore.putString("ACTUAL_DEVICE_TIMEOUT_VALUE", "1");
                    // This connects through connectAppIt a second time, so connectDevice runs
                    // again before the probe.
                    FingerprintPeripheral fingerprintDevice = getFingerprintDevice();
                    if (fingerprintDevice != null) {
                        // Result by model: one named model returns its readiness, another is
                        // always true, and the rest start a capture and leave the result false.
                        if (DeviceConfig.selectedDeviceType.equals("IB Watson Mini")) {
                            result.set(fingerprintDevice.isReadyToSwipe());
                        } else if (DeviceConfig.selectedDeviceType.equals("Morpho MSO1300E2")) {
                            result.set(true);
                        } else {
                            fingerprintDevice.startCapture();
                        }
                        // Capture mode 0 or 1 sets the result to true whenever a device was
                        // obtained and nothing threw, even after a false readiness answer.
                        if(ExtraKeys.captureMode == 1 || ExtraKeys.captureMode == 0)
                            result.set(true);
                    }
                } catch (Exception ex) {
                    Log.e("PAIR_DEVICE", "" + ex.getMessage());
                }
                PreferenceStore.putString("ACTUAL_DEVICE_TIMEOUT_VALUE", actualTimeOutTimeStr);

                return result.get();
            }
        });
        // The thread ends once the probe is done.
        executor.shutdown();
        try {
            return (Boolean) future.get();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * resultMap gets the device type, timeout and image size, and the image size preference is
     * saved again from the edit text as it reads now.
     */
    private void returnSuccess() {
        resultMap.put("DeviceType", selectedDevice.getDeviceType());
        resultMap.put("DeviceTimeout", selectedDevice.getTimeout()+"");
        resultMap.put("ImageSize", selectedDevice.getImageSize()+"");
        PreferenceStore.saveImageSize(imgSizeEdit.getText()+"");
        appItApp.setSelectedDevice(selectedDevice);
        sendResponse(ResponseStatusCode.SUCCESS);
    }

    private void showReconnectDialog() {
        // Resetting here means the next tryAgain after the dialog shows a toast again before
        // another dialog appears.
        ExtraKeys.connectAttemptCount = 0;
        // The dialog cannot be dismissed with back or an outside touch; Continue is the only way
        // out, and it always starts a new connection task.
        new AlertDialog.Builder(this)
                .setTitle("Reconnect")
                .setMessage("Please unplug and plug the USB fingerprint device. Press Continue when finished.")
                .setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        new UsbConnectTask().execute();
                    }
                }).create().show();
    }

    /**
     * Back reports OPERATION_CANCEL to the listener in place of the default back handling, since
     * super is not called.
     */
    public void onBackPressed(){
        sendResponse(ResponseStatusCode.OPERATION_CANCEL);
        finish();
    }

    public void sendResponse(ResponseStatusCode status){
        // When called on the UI thread, as from onPostExecute, runOnUiThread runs the block at
        // once, so the listener is told before finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image-processing listener is used when the SDK instance has one; otherwise
                // the generic SDK listener is cast to FingerprintCaptureListener. Only SUCCESS
                // carries resultMap; any other status sends an empty map.
                if(ResponseStatusCode.SUCCESS == status){
                    if(null != ImageProcessingSDK.getInstance() &&
                            null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onFingerprintCaptureFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    } else {
                        ((FingerprintCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener())
                                .onFingerprintCaptureFinished(resultMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                    }
                } else {
                    if(null != ImageProcessingSDK.getInstance() &&
                            null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()){
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener()
                                .onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    } else {
                        ((FingerprintCaptureListener)ImageProcessingSDK.getInstance().getSDKResponseListener())
                                .onFingerprintCaptureFinished(new HashMap<String, String>(), ResponseStatusCode.getResponse(status));
                    }
                }
            }
        });
        finish();
    }

}
