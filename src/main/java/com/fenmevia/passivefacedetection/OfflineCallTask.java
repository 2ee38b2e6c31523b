/*
 * Builds a ThirdPartyFormUpdateRQ request in the background and posts it to serverUrl. The request
 * carries the login data, device data, the live-face outcome and the host's additional data.
 * doInBackground returns the server's response text, or null when building or posting throws.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.common.HttpClient;
import com.fenmevia.imageprocessing.SecurityDataBuilder;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Tells the ID server in the background that a liveness session ended without a live face (spoof
 * or timeout): a form update carrying the outcome and the host's additional data.
 */
public class OfflineCallTask extends AsyncTask<Void, Void, String> {

    /**
     * Used only to build the additional data.
     */
    private final Activity activity;
    private final String loginId;
    private final String applicationCode;
    private final String password;
    private final String merchantId;
    private final String productId;
    private final String productName;
    private final String additionalDataJson;
    private final String serverUrl;
    /**
     * Becomes Y or N in Live_Face_Detected.
     */
    private final boolean liveFaceFound;

    public OfflineCallTask(Activity activity, String loginId, String applicationCode, String password, String merchantId,
                           String productId, String productName, String additionalDataJson, String serverUrl,
                           boolean liveFaceFound) {
        this.activity = activity;
        this.loginId = loginId;
        this.applicationCode = applicationCode;
        this.password = password;
        this.merchantId = merchantId;
        this.productId = productId;
        this.productName = productName;
        this.additionalDataJson = additionalDataJson;
        this.serverUrl = serverUrl;
        this.liveFaceFound = liveFaceFound;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The login id, application code, password, merchant and product id are XML-escaped. The
        // form key and productName go in unescaped, and productName serves as the element name
        // wrapping the image processing block. Additional_Data is built from the JSON together
        // with the login id, merchant id and activity. IsManualOnlineCall is always Y.
        String request = "<ThirdPartyFormUpdateRQ>"
                + "<Security_Data>"
                + "<Unique_Data><Login_Data>"
                + "<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>"
                + "<Application_Code>" + StringEscapeUtils.escapeXml10(applicationCode) + "</Application_Code>"
                + "</Login_Data></Unique_Data>"
                + "<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>"
                + "<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>"
                + SecurityDataBuilder.build()
                + "</Security_Data>"
                + "<FormDetails>"
                + "<FormKey>" + AcquisitionState.getFormKey() + "</FormKey>"
                + "<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>"
                + "<" + productName + "><IDmission_Image_Processing>"
                + "<Customer_Photo_Processing><Live_Face_Detected>" + (liveFaceFound ? "Y" : "N")
                + "</Live_Face_Detected></Customer_Photo_Processing>"
                + "<Additional_Data>" + AdditionalDataBuilder.build(additionalDataJson, loginId, merchantId, activity)
                + "</Additional_Data>"
                + "</IDmission_Image_Processing></" + productName + ">"
                + "<IsManualOnlineCall>Y</IsManualOnlineCall>"
                + "</FormDetails>"
                + "</ThirdPartyFormUpdateRQ>";
        // Building the request is outside this try, so an exception thrown while building it is
        // not caught here.
        try {
            return new HttpClient(true).post(request, serverUrl);
        } catch (Exception e) {
            // A failed post is only logged. The task's result is then null, and nothing is
            // retried.
            Log.e("OfflineCallTask", "post: " + e);
            return null;
        }
    }
}
