/*
 * Reads a payment card with the card.io scanner, gathers its type, number, expiry date and image
 * into a result map, sends the card data to a server in the background and reports the map to an
 * SDK listener. onCreate copies credentials and server settings from intent extras, then either
 * requests camera permission or starts the scanner; the permission callback starts it once
 * granted. onActivityResult fills the card fields and map, stores an encoded copy of the image in
 * ImageStore, starts CardProcessingTask for the server request and, alongside it, may read the
 * cardholder name from a crop of the image with Firebase on-device text recognition. Results reach
 * the listener through notifyResult, after which the activity finishes.
 */
package com.fenmevia.carddetection;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.fenmevia.acquisitionapp.common.ImageFileStore;
import com.fenmevia.acquisitionapp.common.AcquisitionState;
import com.fenmevia.common.ActivityConfigurer;
import com.fenmevia.common.FileUtils;
import com.fenmevia.common.HttpClient;
import com.fenmevia.common.ResponseParser;
import com.fenmevia.common.StringUtils;
import com.fenmevia.client.CardCaptureListener;
import com.fenmevia.client.CardImageType;
import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.client.ResponseStatusCode;
import com.fenmevia.common.AdditionalDataBuilder;
import com.fenmevia.common.LocaleSetup;
import com.fenmevia.imageprocessing.R;
import com.fenmevia.imageprocessing.SecurityDataBuilder;
import com.fenmevia.imageprocessing.ImageStore;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.OpenCVLoader;

/**
 * CardDetectionActivity class provides reading of credit / debit card
 */
public class CardDetectionActivity extends AppCompatActivity {

    //region Fields
    private String loginId = "";
    /**
     * Credential and request fields default to the empty string and keep it when the matching
     * intent extra is absent; these values go into the request XML as element text.
     */
    private String password = "";
    private String applicationCode = "";
    private String idServerUrl = "";
    private String merchantId = "";
    private String productId = "";
    private String productName = "";
    /**
     * Filled from the scan result in onActivityResult and read by buildRequestXml on the
     * background thread, so the scan must set them before CardProcessingTask starts.
     */
    private String cardType = "";
    private String cardNumber = "";
    private String cardExpiryDate = "";
    private String additionalDataJson = "";
    /**
     * Request code passed to startActivityForResult; onActivityResult compares against it to
     * recognise the scanner's reply.
     */
    private int scanRequestCode = 5875;
    private int appId = -1;
    /**
     * Result handed to the listener; as a LinkedHashMap it keeps insertion order: CardType,
     * CardNumber, CardExpiryDate, the card image entry, then CardHolderName if the name pass finds
     * text.
     */
    private Map<String, String> cardDataMap = new LinkedHashMap<String, String>();
    private boolean serverCallDone = false;
    /**
     * Selects between the cardholder-name pass and finishing at once; nothing in the shown code
     * reassigns it, so the name pass always runs.
     */
    private boolean cropCardholderName = true;
    //endregion

    //region Overridden Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityConfigurer.configure(this, true);
        LocaleSetup.applyLanguage(getBaseContext(), ImageProcessingSDK.getLanguage());
        // The layout is set before any scanner launch, so a screen exists while the permission
        // dialog or scanner is pending.
        setContentView(R.layout.template_download);

        OpenCVLoader.initDebug();

        // Each extra is copied only when present, so a missing key leaves the field default in
        // place.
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
            idServerUrl = getIntent().getStringExtra("IDServerUrl");
        }

        if (getIntent().hasExtra("additionalDataJSON")) {
            additionalDataJson = getIntent().getStringExtra("additionalDataJSON");
        }

        //Camera Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is always requested; a refusal, a lasting one too, comes back to
            // onRequestPermissionsResult, which reports PERMISSION_NOT_GRANTED and closes.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0);
        } else {
            // Permission is already held, so the scanner starts directly without a round trip
            // through onRequestPermissionsResult.
            launchCardScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 0 is the one passed to requestPermissions in onCreate.
            case 0: {

                // Android delivers an empty array when the request is interrupted; then nothing is
                // launched or reported and the activity stays open.
                if (grantResults.length > 0) {
                    boolean cameraPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (cameraPermission) {
                        launchCardScanner();
                    } else {
                        // The listener is notified before finish, and for this status notifyResult
                        // passes cardDataMap, still empty at this point.
                        notifyResult(ResponseStatusCode.PERMISSION_NOT_GRANTED);
                        finish();
                    }
                }
                break;
            }
        }
    }

    private void launchCardScanner() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // Only the expiry date is demanded from the scan; CVV and postal code are not requested,
        // so buildRequestXml has no fields for them.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        // hides the card.io logo
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        // allows the card image to be returned by the data extra as a Bitmap
        scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);

        // matches the theme of your application
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, true);

        // Set by its literal key string rather than a CardIOActivity constant.
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        // Don't show the user a confirmation screen post-scan
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);

        //This is to disable Manual Entry
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        // The reply comes back to onActivityResult under scanRequestCode.
        startActivityForResult(scanIntent, scanRequestCode);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == scanRequestCode) { // result code is not checked, only the presence of a scan result
            if ((data != null) && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                // The presence check on the extra above guards this read against a null
                // parcelable.
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                cardType = scanResult.getCardType().name();
                cardNumber = scanResult.cardNumber;
                // When the scanner reports neither month nor year, cardExpiryDate keeps its
                // previous value, the empty string on a first scan. The month is not zero padded,
                // so month 3 gives text starting with "3/".
                if (scanResult.expiryMonth != 0 || scanResult.expiryYear != 0) {
                    cardExpiryDate = scanResult.expiryMonth + "/" + scanResult.expiryYear;
                }
                cardDataMap.put("CardType", cardType);
                cardDataMap.put("CardNumber", cardNumber);
                cardDataMap.put("CardExpiryDate", cardExpiryDate);

                // The bitmap is kept because it is needed again below for the cardholder-name crop
                // after the files are deleted.
                Bitmap cardCapturedImage = CardIOActivity.getCapturedCardImage(data);
                String subDirectory = "tmp";
                // Three temporary files arise here: the raw bitmap, a compressed copy, and that
                // copy encoded with ImageFileStore.DEFAULT_KEY; only the encoded file's contents
                // are kept, in ImageStore.
                String cardCaptureImagePath = ImageFileStore.saveBitmap(cardCapturedImage, subDirectory);
                String tempCompressedPath = ImageFileStore.compressImage(subDirectory);
                String compressedImagePath = ImageFileStore.encode(tempCompressedPath, ImageFileStore.DEFAULT_KEY);
                try {
                    // If readFile throws, the error is only logged and processing continues with
                    // whatever ImageStore already holds.
                    AcquisitionState.capturedImages.clear();
                    ImageStore.setCardImage(FileUtils.readFile(new File(compressedImagePath)));
                } catch (IOException e) {
                    Log.e("SDK", "" + e);
                }
                // All three temporary files are deleted whether or not the read succeeded, so only
                // ImageStore holds the image afterwards.
                FileUtils.deleteFile(new File(cardCaptureImagePath));
                FileUtils.deleteFile(new File(tempCompressedPath));
                FileUtils.deleteFile(new File(compressedImagePath));

                // The map's image entry is the value just placed in ImageStore, under the CARD
                // image type's string key.
                cardDataMap.put(CardImageType.CARD.toString(), ImageStore.getCardImage());

                CardProcessingTask cardProcessingTask = new CardProcessingTask();
                // The server request runs in the background and is not awaited; the listener is
                // notified and the activity finishes independently of its outcome.
                cardProcessingTask.execute();

                if (cropCardholderName) {
                    // crop the lower band of the card where the holder name is printed
                    int originalWidth = cardCapturedImage.getWidth();
                    int originalHeight = cardCapturedImage.getHeight();
                    double yStart = 0.8;
                    double yEnd = 0.88;
                    double croppedWidth = 0.7;
                    // Worked example for a 1000 by 600 image: the crop starts at x 0, y 480, is
                    // 700 wide and 528 minus 480, so 48 high; it is then doubled to 1400 by 96
                    // before recognition.
                    Bitmap croppedBitmap = Bitmap.createBitmap(cardCapturedImage, 0, (int) (originalHeight * yStart), (int) (originalWidth * croppedWidth), (int) (originalHeight * yEnd - originalHeight * yStart));
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, croppedBitmap.getWidth() * 2, croppedBitmap.getHeight() * 2, true);
                    recognizeCardholderName(resizedBitmap, "CardHolderName");
                } else {
                    finishWithSuccess();
                }
            } else {
                // A missing intent or missing scan-result extra, as when the scanner is closed
                // without a card, ends with CARD_NOT_DETECTED and an empty map.
                finishWithCardNotDetected();
            }
        }
    }
    //endregion

    //region Internal Classes
    class CardProcessingTask extends AsyncTask<String, Void, String> {

        /**
         * An inner, non-static class, so each task holds a reference to the activity whose fields
         * it reads.
         */
        public CardProcessingTask() {

        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; the returned form key is discarded here
            // and fetched again in processCardImageOnServer and buildRequestXml.
            AcquisitionState.getFormKey();
        }

        @Override
        protected String doInBackground(String... params) {
            // Executes on the AsyncTask worker thread, so the network call in
            // processCardImageOnServer stays off the main thread.
            return runProcessing(params);
        }

        protected String runProcessing(String... params) {
            processCardImageOnServer();
            return null;
        }

        protected void onPostExecute(String message) {
            // runProcessing always returns null, so handleResult receives null, and its body takes
            // no action.
            handleResult(message);
        }

        protected void handleResult(String message) {

        }
    }

    public void processCardImageOnServer() {

        String imagePath = ImageStore.getCardImage();
        // An empty ImageStore value is sent as is; otherwise it is re-encoded with the current
        // form key before it is placed in the request.
        if (!StringUtils.isEmpty(imagePath)) {
            String formKey = AcquisitionState.getFormKey();
            imagePath = ImageFileStore.encode(imagePath, formKey);
        }
        Map<String, String> xmlResponseMap = new HashMap<String, String>();
        String errorMsg = "";
        try {
            // Any exception, including the IllegalArgumentException from requireXmlName when
            // productName is empty, lands in the catch below, so no request is posted and the
            // response map stays empty.
            String xmlRequest = buildRequestXml(loginId, applicationCode, password, merchantId, productId, productName, imagePath, additionalDataJson);
            StringUtils.debugLog("ProcessCardImageOnServer Request XML", xmlRequest);
            HttpClient httpClient = new HttpClient(true);
            String xmlResponse = httpClient.post(xmlRequest, idServerUrl);
            StringUtils.debugLog("ProcessCardImageOnServer Response XML", xmlResponse);
            if (!StringUtils.isEmpty(xmlResponse)) {
                xmlResponseMap = ResponseParser.parse(xmlResponse);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only whether the parsed map has entries has an effect here: a non-empty response clears
        // AcquisitionState.capturedImages, an empty or failed one leaves it untouched.
        if (!xmlResponseMap.isEmpty()) {
            AcquisitionState.capturedImages.clear();
        }
    }

    protected String buildRequestXml(String loginId, String applicationCode, String password, String merchantId, String productId, String productName,
                                     String cardImagePath, String additionalDataJson) {

        String additionalData = null;
        // Validated before any XML is assembled, so an invalid product name aborts the build by
        // exception.
        String productElementName = requireXmlName(productName);
        // The returned fragment, like SecurityDataBuilder.build() and the form key, is appended
        // without escaping; a null fragment would be appended as the text "null" by StringBuilder.
        additionalData = AdditionalDataBuilder.build(additionalDataJson, loginId, merchantId, this);

        StringBuilder xmlBuilder = new StringBuilder();
        // Card number, type and expiry come from the fields set in onActivityResult, not from the
        // parameters; the product name becomes the tag wrapping the processing section.
        xmlBuilder.append("<ThirdPartyFormUpdateRQ>")
                .append("<Security_Data>")
                .append("<Unique_Data>")
                .append("<Login_Data>")
                .append("<Login_Id>" + escapeXml(loginId) + "</Login_Id>")
                .append("<Application_Code>" + escapeXml(applicationCode) + "</Application_Code>")
                .append("</Login_Data>")
                .append("</Unique_Data>")
                .append("<Password>" + escapeXml(password) + "</Password>")
                .append("<Merchant_Id>" + escapeXml(merchantId) + "</Merchant_Id>")
                .append(SecurityDataBuilder.build())
                .append("</Security_Data>")
                .append("<FormDetails>")
                .append("<FormKey>" + AcquisitionState.getFormKey() + "</FormKey>")
                .append("<ProductId>" + escapeXml(productId) + "</ProductId>")
                .append("<" + productElementName + ">")
                .append("<IDmission_Image_Processing>")
                .append("<Card_Image_Processing>")
                .append("<Card_Number>" + escapeXml(cardNumber) + "</Card_Number>")
                .append("<Card_Type>" + escapeXml(cardType) + "</Card_Type>")
                .append("<Expiry_Date>" + escapeXml(cardExpiryDate) + "</Expiry_Date>")
                .append("<Card_Image>" + escapeXml(cardImagePath) + "</Card_Image>")
                .append("</Card_Image_Processing>")
                .append("<Additional_Data>")
                .append(additionalData)
                .append("</Additional_Data>")
                .append("</IDmission_Image_Processing>")
                .append("</" + productElementName + ">")
                .append("<Transition>")
                .append("<Name>Draft</Name>")
                .append("</Transition>")
                .append("<SearchName>IDS_DRAFT</SearchName>")
                .append("</FormDetails>")
                .append("</ThirdPartyFormUpdateRQ>");

        return xmlBuilder.toString();
    }

    // Returns the value as an XML element name, rejecting anything that is not a valid name
    private static String requireXmlName(String value) {
        // String.valueOf turns null into the text "null", which matches the pattern and is
        // returned as the element name.
        String name = String.valueOf(value);
        // The first character must be a letter, underscore or colon; later characters may also be
        // marks, digits, dots or hyphens. For example "Card_Form-1" passes, while "1Form" and ""
        // throw.
        if (!name.matches("[\\p{L}_:][\\p{L}\\p{M}\\p{N}_:.\\-]*")) {
            throw new IllegalArgumentException("Invalid XML element name");
        }
        return name;
    }

    // Escapes XML special characters in element text; null stays null
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first; otherwise the entities produced by the later
        // replacements would be escaped a second time, so "<" would become "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private void finishWithSuccess() {
        // Sends the SUCCESS status, which delivers the filled cardDataMap, before closing the
        // activity.
        notifyResult(ResponseStatusCode.SUCCESS);
        finish();
    }

    private void finishWithCardNotDetected() {
        // notifyResult sends an empty map rather than cardDataMap for this status.
        notifyResult(ResponseStatusCode.CARD_NOT_DETECTED);
        finish();
    }

    public void notifyResult(final ResponseStatusCode statusCode) {
        // The image-processing response listener is preferred when the SDK instance exists and has
        // one; otherwise the general SDK listener is cast to CardCaptureListener.
        if (null != ImageProcessingSDK.getInstance() && null != ImageProcessingSDK.getInstance().getImageProcessingResponseListener()) {
            // Delivery is posted to the UI thread, so the listener runs there even when
            // notifyResult is called from elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == statusCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardDataMap, ResponseStatusCode.getResponse(statusCode));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == statusCode) {
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(cardDataMap, ResponseStatusCode.getResponse(statusCode));
                    } else {
                        // Statuses other than SUCCESS and PERMISSION_NOT_GRANTED receive a fresh
                        // empty HashMap instead of the collected card data.
                        ImageProcessingSDK.getInstance().getImageProcessingResponseListener().onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ResponseStatusCode.SUCCESS == statusCode) {
                        ((CardCaptureListener) (ImageProcessingSDK.getInstance().getSDKResponseListener())).onCardDetectionResultAvailable(cardDataMap, ResponseStatusCode.getResponse(statusCode));
                    } else if (ResponseStatusCode.PERMISSION_NOT_GRANTED == statusCode) {
                        ((CardCaptureListener) (ImageProcessingSDK.getInstance().getSDKResponseListener())).onCardDetectionResultAvailable(cardDataMap, ResponseStatusCode.getResponse(statusCode));
                    } else {
                        ((CardCaptureListener) (ImageProcessingSDK.getInstance().getSDKResponseListener())).onCardDetectionResultAvailable(new HashMap<String, String>(), ResponseStatusCode.getResponse(statusCode));
                    }
                }
            });
        }
    }

    //region CardHolder Name Detection
    private void recognizeCardholderName(Bitmap bitmap, final String resultKey) {
        FirebaseVisionImage firebaseVisionImage = FirebaseVisionImage.fromBitmap(bitmap);
        // Recognition runs on the device; both listeners below are added without an executor and
        // therefore run on the main thread.
        FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
        detector.processImage(firebaseVisionImage)
                .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                        String extractedText = extractTextFromBlocks(firebaseVisionText);
                        // When no text is found, no CardHolderName entry is added, but the result
                        // is still reported as success.
                        if (!StringUtils.isEmpty(extractedText)) {
                            // Digits misread for letters are corrected first; then only ASCII
                            // letters and whitespace survive.
                            extractedText = correctOcrCharacters(extractedText);
                            // Example: "J0hn 5mith." becomes "JOhn Smith." after correction, then
                            // "JOhn Smith" after stripping and trimming, then "JOHN SMITH" after
                            // upper-casing.
                            extractedText = extractedText.replaceAll("[^a-zA-Z\\s]", "").trim();
                            extractedText = extractedText.toUpperCase();
                            Log.d("CARD", "CARD name: " + extractedText);
                            cardDataMap.put(resultKey, extractedText);
                        }
                        finishWithSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        // A recognition failure is only printed; the scan still finishes as a
                        // success, without a name entry.
                        finishWithSuccess();
                    }
                });
    }

    private String extractTextFromBlocks(FirebaseVisionText fvt) {
        StringBuilder sb = new StringBuilder();
        List<FirebaseVisionText.TextBlock> blocks = fvt.getTextBlocks();
        // Without blocks the builder is still empty, so the empty string is returned.
        if (blocks.size() == 0) {
            return sb.toString();
        }
        for (int i = 0; i < blocks.size(); i++) {
            List<FirebaseVisionText.Line> lines = blocks.get(i).getLines();
            for (int j = 0; j < lines.size(); j++) {
                List<FirebaseVisionText.Element> elements = lines.get(j).getElements();
                for (int k = 0; k < elements.size(); k++) {
                    FirebaseVisionText.Element element = elements.get(k);
                    // Elements with null or empty text are skipped; the rest are trimmed and
                    // joined with single spaces across all lines and blocks, so blocks holding
                    // "JOHN" and "SMITH" yield "JOHN SMITH".
                    if (element != null && !StringUtils.isEmpty(element.getText())) {
                        String elementText = element.getText().trim();
                        if (StringUtils.isEmpty(sb.toString())) {
                            sb.append(elementText);
                        } else {
                            sb.append(" ");
                            sb.append(elementText);
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    // Replaces digits and symbols that OCR tends to read in place of similar-looking letters
    public static String correctOcrCharacters(String text) {
        // The order of these replacements does not change the result, because each one produces a
        // letter that no later pattern matches; digits without a mapping, such as 4, are removed
        // afterwards by the caller's letter filter.
        String ret = text.replaceAll("[6]", "G");
        ret = ret.replaceAll("[95]", "S");
        ret = ret.replaceAll("[2]", "Z");
        ret = ret.replaceAll("[0]", "O");
        ret = ret.replaceAll("[1]", "I");
        ret = ret.replaceAll("[83]", "B");
        ret = ret.replaceAll("[|]", "I");
        ret = ret.replaceAll("[7]", "P");
        return ret;
    }
    //endregion
}
