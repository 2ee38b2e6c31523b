/*
 * Reads login, product, image-type and flag extras from the launching intent, then starts a
 * background task that gathers the stored ID and face images, builds an XML form-update request
 * and posts it over HTTP to the supplied server URL. The reply text is parsed into responseMap.
 * The map and a status are then handed, on the UI thread, to the ImageProcessingSDK singleton
 * through onFaceMatchingRequestComplete. Besides the activity's own fields, the request draws on
 * static state held in AcquisitionState, ImageStore, GeoLocation and several XML builders, so
 * those must be filled before this activity starts.
 */
package com.fenmevia.facedetection;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.ActivityConfigurer;
import com.fenmevia.common.AppLog;
import com.fenmevia.common.AppState;
import com.fenmevia.common.HttpClient;
import com.fenmevia.common.RequestHelper;
import com.fenmevia.common.ResponseParser;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.FaceImageType;
import com.fenmevia.client.IDImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ImageType;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.location.GeoLocation;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.imageprocessing.EmployeeXmlBuilder;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SecurityDataBuilder;
import com.fenmevia.scanbarcode.BarcodeScannerActivity;
import com.fenmevia.signature.CaptureSignatureActivity;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

public class FaceMatchingActivity extends AppCompatActivity {

    RequestHelper sdkHelper = new RequestHelper();
    FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Empty-string defaults stand whenever an extra is absent. An image type that matches neither
     * processed constant makes performFaceMatching pick the plain stored images.
     */
    private String loginId = "";
    private String password = "";
    private String applicationCode = "";
    private String serverUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    private String faceImageType = "";
    private String idImageType = "";
    private String additionalDataJson = "";
    private String employeeDataJson = "";
    /**
     * When true, buildRequestXml adds a Draft transition element; when false, it adds
     * IsManualOnlineCall set to Y.
     */
    boolean finalSubmit = false;
    boolean clearFormKey = true;
    private int appId = -1;

    /**
     * Starts empty and stays empty if building, posting or parsing fails or the reply is blank,
     * which makes the callback report an error status instead of success.
     */
    private Map<String, String> responseMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityConfigurer.configure(this, true);
        setContentView(R.layout.activity_face_matching);

        // Each extra is copied only when present, so the field defaults above survive a missing
        // key.
        if (getIntent().hasExtra("faceImageType")) {
            faceImageType = getIntent().getStringExtra("faceImageType");
        }

        if (getIntent().hasExtra("idImageType")) {
            idImageType = getIntent().getStringExtra("idImageType");
        }

        if (getIntent().hasExtra("loginId")) {
            loginId = getIntent().getStringExtra("loginId");
        }

        if (getIntent().hasExtra("password")) {
            password = getIntent().getStringExtra("password");
        }

        if (getIntent().hasExtra("applicationCode")) {
            applicationCode = getIntent().getStringExtra("applicationCode");
        }

        if (getIntent().hasExtra("applicationCode")) {
            appId = getIntent().getIntExtra("appid", -1);
        }

        if (getIntent().hasExtra("merchantId")) {
            merchantId = getIntent().getStringExtra("merchantId");
        }

        if (getIntent().hasExtra("productId")) {
            productId = getIntent().getStringExtra("productId");
        }

        if (getIntent().hasExtra("productName")) {
            productName = getIntent().getStringExtra("productName");
        }

        if (getIntent().hasExtra("IDServerUrl")) {
            serverUrl = getIntent().getStringExtra("IDServerUrl");
        }

        if(getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }

        // The current field value is passed as the fallback, so the default holds if the stored
        // value cannot be read as a boolean.
        if(getIntent().hasExtra("final_submit")) {
            finalSubmit = getIntent().getBooleanExtra("final_submit",finalSubmit);
        }

        if(getIntent().hasExtra("clear_form_key")) {
            clearFormKey = getIntent().getBooleanExtra("clear_form_key", clearFormKey);
        }

        if(getIntent().hasExtra("employeeDataJSON")) {
            employeeDataJson = getIntent().getStringExtra("employeeDataJSON");
        }

        // The request does network I/O, so it runs on the AsyncTask worker thread rather than in
        // onCreate on the main thread.
        new PostRequestTask().execute();
        finish();
    }

    /**
     * A non-static inner class, so the background work reads this activity's fields directly; the
     * task's parameters and result are not used.
     */
    class PostRequestTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the face matching request in the background.
         */
        protected String doInBackground(String... pProductList) {
            performFaceMatching();
            return null;
        }

        @Override
        protected void onPostExecute(String pResult) {


        }
    }

    /**
     * Runs on the worker thread: selects images, builds and posts the XML, parses the reply, then
     * reports back through the SDK on the UI thread.
     */
    public void performFaceMatching() {

        String liveFaceImage = "";
        String idFrontImage = "";
        String idBackImage = "";

        long timeStart = 0;
        // The ID front comes from the processed-image map only when the processed front type was
        // requested; otherwise it comes from ImageStore.
        if (idImageType.equals(IDImageType.PROCESSED_ID_FRONT.getIDImageType())) {
            idFrontImage = AcquisitionState.processedImages.get(ImageType.FRONT_PROCESSED.toString());
        } else {
            idFrontImage = ImageStore.getIdFrontImage();
        }
        // The back image is fetched only if a back capture was recorded; otherwise the empty
        // string yields an empty ID_Image_Back element.
        if (AcquisitionState.capturedImages.containsKey(ImageType.BACK.toString())) {
            idBackImage = ImageStore.getIdBackImage();
        }
        // Face source in order: processed face, then oval face, and the plain captured face for
        // any other type value.
        if (this.faceImageType.equals(FaceImageType.PROCESSED_FACE.getFaceImageType())) {
            liveFaceImage = ImageStore.getProcessedFaceImage();
        } else if (this.faceImageType.equals(FaceImageType.OVAL_FACE.getFaceImageType())) {
            liveFaceImage = ImageStore.getOvalFaceImage();
        } else {
            liveFaceImage = ImageStore.getFaceImage();
        }

        String requestXml = "";

        try {

            requestXml = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, idFrontImage, idBackImage, liveFaceImage, additionalDataJson, finalSubmit, employeeDataJson);
            // Timing starts after the XML is built, so the logged duration covers the HTTP post
            // and logging, not request building.
            timeStart = System.currentTimeMillis();
            Log.d("SDK","Request call start time :       " +  timeStart);
            Log.d("SDK","Request Byte(Payload)   :       " +  requestXml.getBytes().length);
            String transformedXML;
            HttpClient httpClient = new HttpClient(true);
            AppLog.log("FaceMatchingActivity postData Called");
            transformedXML = httpClient.postData(requestXml, this.serverUrl);
            long timeEnd = System.currentTimeMillis();
            long timePassed = timeEnd - timeStart;

            Log.d("SDK","Request call end time  :            " + timeEnd);
            // The total milliseconds are split into whole minutes and leftover seconds; for
            // example, 75500 ms logs Minutes: 1 and Second: 15.
            Log.d("SDK","Request call Actual time passed:    " + timePassed + "  Minutes: " + timePassed / (1000 * 60) + "   Second: " + (timePassed/1000 % 60));
            Log.d("SDK","Response Byte(Payload) :            " + transformedXML.getBytes().length);

            AppLog.log("FaceMatchingActivity postData Callback");
            // Only a non-empty reply is parsed; a blank one leaves responseMap empty so the error
            // path below is taken.
            if (!StringUtils.isEmpty(transformedXML)) {
                responseMap = ResponseParser.parse(transformedXML);
            }
            AppLog.log("FaceMatchingActivity postData convertTransformedXMLToMap completed");
        } catch (Exception se) {
            se.printStackTrace();
        }

        // The callback is skipped entirely when no SDK instance exists; runOnUiThread moves the
        // delivery onto the main thread.
        if (null != ImageProcessingSDK.getInstance()) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    // Status choice: an empty map reports AppState.statusCode if one is set, else
                    // SOME_ERROR_OCCURRED; a non-empty map always reports SUCCESS.
                    if (responseMap.isEmpty()) {
                        if (null == AppState.statusCode)
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SOME_ERROR_OCCURRED));
                        else
                            ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(responseMap, ResponseStatusCode.getResponse(AppState.statusCode));
                    } else
                        ImageProcessingSDK.getInstance().onFaceMatchingRequestComplete(responseMap, ResponseStatusCode.getResponse(ResponseStatusCode.SUCCESS));
                }
            });
        }
        finish();
    }

    /**
     * This method generates the XML request from the login data, password, merchant ID, product ID, product name, ID front side image, ID back side image, live face image, additional data and employee data.
     */
    protected String buildRequestXml(String pLoginId, String pApplicationCode, String pPassword, String pMerchantId, String pProductId, String pProductName, String pIdFrontImage, String pIdBackImage, String pLiveCustomerImage, String additionalDataJSON, boolean finalSubmit , String employeeDataJSON) {
        // The additional-data and extra XML fragments are fetched before the builder starts, and
        // they are appended near the end at the Additional_Data element and just after it.
        String additionalData = AdditionalDataBuilder.buildAdditionalData(additionalDataJSON, pLoginId, pMerchantId, this);
        String encryptedSignature = AdditionalDataBuilder.getExtraXml();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<ThirdPartyFormUpdateRQ>");
        stringBuilder.append("<Security_Data>");
        stringBuilder.append("<Unique_Data>");
        stringBuilder.append("<Login_Data>");
        // Login id, application code, password, merchant id and product id are XML-escaped (for
        // example a&b becomes a&amp;b). Images, the form key and fragments from other builders are
        // appended as they are.
        stringBuilder.append("<Login_Id>" + StringEscapeUtils.escapeXml10(pLoginId) + "</Login_Id>");
        stringBuilder.append("<Application_Code>" + StringEscapeUtils.escapeXml10(pApplicationCode) + "</Application_Code>");
        stringBuilder.append("</Login_Data>");
        stringBuilder.append("</Unique_Data>");
        stringBuilder.append("<Password>" + StringEscapeUtils.escapeXml10(pPassword) + "</Password>");
        stringBuilder.append("<Merchant_Id>" + StringEscapeUtils.escapeXml10(pMerchantId) + "</Merchant_Id>");
        stringBuilder.append(SecurityDataBuilder.getSecurityXml());
        stringBuilder.append("</Security_Data>");
        stringBuilder.append("<FormDetails>");
        stringBuilder.append("<FormKey>" + AcquisitionState.getFormKey() + "</FormKey>");
        stringBuilder.append("<ProductId>" + StringEscapeUtils.escapeXml10(pProductId) + "</ProductId>");
        // The product name becomes the element name wrapping the whole product section; the
        // matching closing tag below uses the same value, so both must change together.
        stringBuilder.append("<" + pProductName + ">");
        stringBuilder.append("<IDmission_Image_Processing>");

        stringBuilder.append(CaptureSignatureActivity.getSignatureXml());
        stringBuilder.append("<Customer_Photo_Processing>");
        // The live capture and the ID front image are placed side by side, and those two elements
        // are what the server compares for the face match.
        stringBuilder.append("<Live_Customer_Photo>" + pLiveCustomerImage + "</Live_Customer_Photo>");
        stringBuilder.append("<Customer_Photo_for_Face_Matching>" + pIdFrontImage + "</Customer_Photo_for_Face_Matching>");
        stringBuilder.append("<Is_Auto_Capture>" + ImageStore.getAutoCaptureValue() + "</Is_Auto_Capture>");
        stringBuilder.append("</Customer_Photo_Processing>");

        stringBuilder.append("<ID_Image_Processing>");
        stringBuilder.append("<ID_Image_Back>" + pIdBackImage + "</ID_Image_Back>");
        stringBuilder.append("</ID_Image_Processing>");

        // Barcode, signature and employee fragments come from static builders, so their content
        // reflects whatever those components last stored.
        stringBuilder.append(BarcodeScannerActivity.getBarcodeXml());

        stringBuilder.append("<Employee_Information>");
        stringBuilder.append(EmployeeXmlBuilder.build(employeeDataJSON));
        stringBuilder.append("</Employee_Information>");

        stringBuilder.append("<Additional_Data>");
        stringBuilder.append(additionalData);
        stringBuilder.append("</Additional_Data>");
        stringBuilder.append(encryptedSignature);
        stringBuilder.append("</IDmission_Image_Processing>");
        stringBuilder.append("</" + pProductName + ">");
        if(finalSubmit){
            stringBuilder.append("<Transition><Name>Draft</Name></Transition>");
        }else{
            stringBuilder.append("<IsManualOnlineCall>Y</IsManualOnlineCall>");
        }
        // The search name is fixed, so every request built here asks for the face-to-face match
        // search.
        stringBuilder.append("<SearchName>FACE_TO_FACE_MATCH</SearchName>");
        // Geolocation is added only when both values are non-empty and non-zero. A non-numeric
        // value makes parseFloat throw, which ends the build, and no request is posted.
        if(!StringUtils.isEmpty(GeoLocation.getLatitude()) && !StringUtils.isEmpty(GeoLocation.getLongitude())){
            if(0!=Float.parseFloat(GeoLocation.getLatitude()) && 0!=Float.parseFloat(GeoLocation.getLongitude())){
                stringBuilder.append("<GeoLocationDetail>");
                stringBuilder.append("<Latitude>"+GeoLocation.getLatitude()+"</Latitude>");
                stringBuilder.append("<Longitude>"+GeoLocation.getLongitude()+"</Longitude>");
                stringBuilder.append("</GeoLocationDetail>");
            }
        }
        stringBuilder.append("</FormDetails>");
        stringBuilder.append("</ThirdPartyFormUpdateRQ>");
        return stringBuilder.toString();
    }

}
