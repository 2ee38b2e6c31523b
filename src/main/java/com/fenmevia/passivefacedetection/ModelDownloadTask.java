/*
 * Fetches a passive face model on a background thread. doInBackground calls downloadModel, which
 * posts an XML request with escaped credentials and key ids, parses the response, and stores the
 * previous public key, the algorithm name and the model file name setting. It downloads the file
 * from the returned URL only when the returned key id differs from the one in ImageStore.
 * downloadFile streams the file and checks that TensorFlow Lite can load it; on success it marks
 * the model as downloaded, removes old models and clears the previous key values. Failed or
 * invalid downloads are retried under one counter shared by both retry paths.
 */
package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.storage.LocalStore;
import com.fenmevia.common.AppState;
import com.fenmevia.common.FileUtils;
import com.fenmevia.common.HttpClient;
import com.fenmevia.common.ResponseParser;
import com.fenmevia.common.SslContextProvider;
import com.fenmevia.common.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.tensorflow.lite.Interpreter;

public class ModelDownloadTask extends AsyncTask<String, String, String> {

    private static String logTag = "PassiveTrainingModelDataDownload";
    private String loginId = "";
    private String password = "";
    private String serverUrl = "";
    private String merchantId = "";
    private Activity activity;
    private String appCode = "";
    private String keyUniqueId = "";
    private String previousKeyUniqueId = "";
    private String localFolder = "";
    public static String modelFileNameKey = "MODEL_FILE_NAME";
    // A model is downloaded at most this many times per task, whether the download fails or the
    // file fails validation.
    private static final int MAX_DOWNLOAD_ATTEMPTS = 3;
    /**
     * Counts calls to downloadFile across this task, including those made by retries through
     * downloadModel; it is never reset.
     */
    private int downloadAttempts = 0;

    /**
     * Kept between calls: an empty server response leaves the previous call's map in place, which
     * is empty on the first call.
     */
    Map<String,String> responseParams = new HashMap<>();

    public ModelDownloadTask(Activity activity,
                             String loginId, String password,
                             String serverUrl, String merchantId,
                             String appCode,
                             String keyUniqueId,
                             String localFolder,
                             String previousKeyUniqueId)
    {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.appCode = appCode;
        this.keyUniqueId = keyUniqueId;
        this.localFolder = localFolder;
        this.previousKeyUniqueId = previousKeyUniqueId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings)
    {
        // The result is always null; the outcome is recorded only through ImageStore, LocalStore
        // and the SDK download flag.
        downloadModel();
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
    }

    private void downloadModel()
    {
        String url = "";
        try
        {
            String request = buildRequestXml(loginId, password, merchantId, keyUniqueId,previousKeyUniqueId, appCode);
            HttpClient httpClient = new HttpClient(true);

            // Posts the request XML to serverUrl; any exception from here on is printed and the
            // method ends without a download.
            String response = httpClient.post(request, serverUrl, false);
            StringUtils.log("ModelTrainingDataDownload Response XML", response);


            if(!StringUtils.isEmpty(response))
            {
                responseParams = ResponseParser.parse(response);
            }

            if(!responseParams.isEmpty())
            {
                String previousPublicKey  = responseParams.get("PreviousPublicKey");
                String algoId = responseParams.get("Name");
                // The previous public key is stored even when the response has no URL and the
                // method returns just below.
                ImageStore.setPreviousPublicKey(previousPublicKey);

                if(StringUtils.isEmpty(responseParams.get("URL")))
                {
                    return;
                }
                else
                {
                    // The URL arrives XML-escaped, and only "&amp;" is undone. For example,
                    // "a?x=1&amp;y=2" becomes "a?x=1&y=2".
                    url = responseParams.get("URL").replace("&amp;", "&");
                }

                // The algorithm name is published to TfLiteProcessor.lastResult and saved under
                // modelFileNameKey before any download, so both are set even if the download later
                // fails.
                TfLiteProcessor.lastResult = algoId;

                LocalStore.save(activity, modelFileNameKey, algoId);
                // The file name comes from AppState.modelFileName, not from the algorithm name in
                // the response.
                final String localFile = localFolder+ File.separator + AppState.modelFileName;

                // A missing or empty KeyUniqueId becomes an empty string, which is then compared
                // with the stored id.
                String newKeyUniqueId = !StringUtils.isEmpty(responseParams.get("KeyUniqueId")) ? responseParams.get("KeyUniqueId") : "";
                // The download is skipped when the server's key id equals the one already in
                // ImageStore.
                if(!newKeyUniqueId.equals(ImageStore.getKeyUniqueId()))
                {
                    downloadFile(url,localFile);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * When the id is empty the result is an empty string, so the request carries no
     * PreviousKeyUniqueId element at all rather than an empty one.
     */
    public static String previousKeyXml(String previousKeyUUID) {
        StringBuilder xml = new StringBuilder();

        if(!StringUtils.isEmpty(previousKeyUUID))
        {
            xml.append("<PreviousKeyUniqueId>" + escapeXml(previousKeyUUID) +"</PreviousKeyUniqueId>");
        }
        else
        {
            xml.append("");
        }

        return xml.toString();
    }
    /**
     * Every caller-supplied value passes through escapeXml; the fixed ResponseType of URL matches
     * downloadModel reading a URL field from the response.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String keyUniqueId, String previousKeyUniqueId, String appcode)
    {
        StringBuilder xml = new StringBuilder();
        xml.append("<ThirdPartyTrainingDataDownloadRq>")
            .append("<Security_Data>")
            .append("<Unique_Data>")
            .append("<Login_Data>")
            .append("<Login_Id>"+escapeXml(loginId)+"</Login_Id>")
            .append("<Application_Code>"+escapeXml(appcode)+"</Application_Code>")
            .append("</Login_Data>")
            .append("</Unique_Data>")
            .append("<Password>"+escapeXml(password)+"</Password>")
            .append("<Merchant_Id>"+escapeXml(merchantId)+"</Merchant_Id>")
            .append("</Security_Data>")
            .append("<TrainingDataDetails>")
            .append("<KeyInfo>")
            .append("<KeyUniqueId>"+escapeXml(keyUniqueId)+"</KeyUniqueId>")
            .append(previousKeyXml(previousKeyUniqueId))
            .append("</KeyInfo>")
            .append("<TrainingData>")
            .append("<Type>PassiveFaceTrainingModel</Type>")
            .append("<ResponseType>URL</ResponseType>")
            .append("</TrainingData>")
            .append("</TrainingDataDetails>")
            .append("</ThirdPartyTrainingDataDownloadRq>");

    return xml.toString();
}

    // Escapes XML special characters so values cannot alter the request structure
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            // Returns null for null input, and string concatenation in buildRequestXml then writes
            // the text null into the element.
            return null;
        }
        // The ampersand is replaced first so the entities added by later replacements stay intact;
        // for example a&<b becomes a&amp;&lt;b.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }



    /**
     * Streams the response body to the given path, then validates it. An invalid model is deleted
     * and downloadModel is called again. On an exception, the partial file is deleted and this
     * method calls itself with the same arguments before returning false. Either retry happens
     * only while fewer than MAX_DOWNLOAD_ATTEMPTS downloads have been tried.
     */
    public boolean downloadFile(String fileURL, String downLoadFilePath)
    {
        // Incremented before anything else, so the first call makes it 1; with a limit of 3,
        // retries follow attempts 1 and 2 and never the third.
        downloadAttempts++;
        boolean ret = true;
        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            final URL urlObj = new URL(fileURL);
            final URLConnection con = urlObj.openConnection();
            // Only HTTPS connections get the socket factory from SslContextProvider; plain HTTP
            // connections are used as opened.
            if(con instanceof HttpsURLConnection)
            {
                final HttpsURLConnection httpsCon = (HttpsURLConnection) con;
                SSLContext context = SslContextProvider.getSslContext();
                httpsCon.setSSLSocketFactory(context.getSocketFactory());
            }
            // The cast expects an HTTP or HTTPS URL; any other connection type throws
            // ClassCastException and lands in the catch block.
            httpConn = (HttpURLConnection) con;
            httpConn.setRequestProperty("Content-Encoding","gzip");
            httpConn.setRequestProperty("content-type", "text/xml; charset=UTF-8");
            httpConn.setRequestProperty("Accept-Encoding-IDM-SDK","gzip");
            httpConn.connect();

            httpConn.getResponseCode();

            inputStream = httpConn.getInputStream();
            // Opening the output stream creates or truncates the file at the target path before
            // any bytes arrive.
            outputStream = new FileOutputStream(downLoadFilePath);
            int bytesRead = -1;
            byte[] buffer = new byte[4096];

            // Copies in 4096-byte blocks until read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Validation decrypts and loads the file just written, as done in validateModel.
            if(validateModel(downLoadFilePath))
            {
                ImageProcessingSDK.setIsModelDownloaded(true);

                // Old models are removed and the previous key values cleared only after a model
                // has passed validation.
                FileUtils.removeOldModels(AppState.filesRoot, AppState.modelFolderName);
                ImageStore.setPreviousKeyUniqueId("");
                ImageStore.setPreviousPublicKey("");
            }
            else
            {
                FileUtils.deleteFile(downLoadFilePath);
                ImageProcessingSDK.setIsModelDownloaded(false);
                if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS)
                {
                    // Retries the whole request rather than just the file, so the server is asked
                    // again for the URL and key id; each downloadFile call this triggers still
                    // raises the shared counter.
                    downloadModel();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Removes whatever part of the file was written before the failure.
            FileUtils.deleteFile(downLoadFilePath);
            ImageProcessingSDK.setIsModelDownloaded(false);
            if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS)
            {
                downloadFile(fileURL, downLoadFilePath);
            }
            ret = false;
        }
        finally
        {
            try
            {
                if(outputStream != null)
                {
                    outputStream.close();
                }
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // The connection is closed after the streams, whether the attempt succeeded, failed or
            // retried.
            if (httpConn != null)
            {
                httpConn.disconnect();
            }
        }
        return ret;

    }

    /**
     * Loads the decrypted model bytes into a temporary interpreter and reports whether it could be
     * built; a missing file, failed decryption or rejected model all give false.
     */
    public static boolean validateModel(String path)
    {
        boolean status = false;
        final Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        // ModelFileLoader fills its static byte cache from path only while that cache is empty, so
        // once bytes are cached this check uses them instead of reading path again.
        final ModelFileLoader loader = new ModelFileLoader(path, ImageStore.getModelKey());
        if (loader.getModelBytes() != null)
        {
            // TensorFlow Lite needs a direct buffer in native byte order when a model is passed as
            // a ByteBuffer.
            ByteBuffer modelByteBuffer = ByteBuffer.allocateDirect(loader.getModelBytes().length);
            modelByteBuffer.order(ByteOrder.nativeOrder());
            modelByteBuffer.put(loader.getModelBytes());

            try {
                // The interpreter is closed at once; it exists only to show that the model loads.
                Interpreter tflite = new Interpreter(modelByteBuffer, options);
                tflite.close();
                status = true;
            }
            catch (Exception e)
            {
                Log.d(logTag, "Unable to Load model from Path" + e.getMessage());
                status = false;
            }
        }

        return status;
    }
}
