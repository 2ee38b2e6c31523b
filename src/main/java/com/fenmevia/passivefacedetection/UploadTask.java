/*
 * Uploads a finished liveness session in the background. It writes the session history, reads
 * history.json from the debug or history folder, escapes it into a ThirdPartyFaceDataUploadRQ and
 * posts it with the result label. In every case it then stops the FaceProcessor's threads.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.common.FileUtils;
import com.fenmevia.common.HttpClient;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;

/**
 * Uploads the face data of a finished session (its history with the scores and the result label),
 * then stops the session's detection threads, which the activity left running for it.
 */
public class UploadTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "UploadTask";

    /**
     * url and the login values are stored as given. Each string is escaped when it goes into the
     * request.
     */
    private final String url;
    private final String loginId;
    private final String password;
    private final String merchantId;
    private final String transactionId;
    private final String productId;
    private final String resultLabel;
    private final FaceProcessor faceAnalyzer;

    public UploadTask(Activity activity, String url, String loginId, String password, String merchantId,
                      String transactionId, String productId, String resultLabel, FaceProcessor faceAnalyzer) {
        this.url = url;
        this.loginId = loginId;
        this.password = password;
        this.merchantId = merchantId;
        this.transactionId = transactionId;
        this.productId = productId;
        this.resultLabel = resultLabel;
        this.faceAnalyzer = faceAnalyzer;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // history.json is written first, so the read below finds the current session's data.
            faceAnalyzer.dumpHistory();
            // When useStoredFace is set, the history is read from the debug folder; otherwise it
            // comes from the history folder.
            File folder = PassiveFaceDetectionActivity.useStoredFace ? faceAnalyzer.sessionDirectory.debugDirectory
                    : faceAnalyzer.sessionDirectory.historyDirectory;
            // The JSON is escaped into the History element, so a quote or & in it becomes an
            // entity and cannot break the XML.
            String history = FileUtils.readText(new File(folder, "history.json"));
            String request = "<ThirdPartyFaceDataUploadRQ>"
                    + "<Security_Data>"
                    + "<Login_Id>" + StringEscapeUtils.escapeXml10(loginId) + "</Login_Id>"
                    + "<Password>" + StringEscapeUtils.escapeXml10(password) + "</Password>"
                    + "<Merchant_Id>" + StringEscapeUtils.escapeXml10(merchantId) + "</Merchant_Id>"
                    + "</Security_Data>"
                    + "<FaceDataDetails>"
                    + "<TransactionId>" + StringEscapeUtils.escapeXml10(transactionId) + "</TransactionId>"
                    + "<ProductId>" + StringEscapeUtils.escapeXml10(productId) + "</ProductId>"
                    + "<Result>" + StringEscapeUtils.escapeXml10(resultLabel) + "</Result>"
                    + "<History>" + StringEscapeUtils.escapeXml10(history) + "</History>"
                    + "</FaceDataDetails>"
                    + "</ThirdPartyFaceDataUploadRQ>";
            return new HttpClient(true).post(request, url);
        } catch (Exception e) {
            // Any failure, from writing the history to the post, is logged, and the task returns
            // null.
            Log.e(TAG, "upload: " + e);
            return null;
        } finally {
            // This runs on success and on failure, so the detection threads the activity left
            // running always get stopped.
            try {
                faceAnalyzer.stopThreads();
            } catch (InterruptedException e) {
                // An interrupt while stopping the threads is only logged. The interrupt flag is
                // not restored.
                Log.e(TAG, "stopThreads: " + e);
            }
        }
    }
}
