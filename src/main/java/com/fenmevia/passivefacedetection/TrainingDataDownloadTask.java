package com.fenmevia.passivefacedetection;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.storage.LocalStore;
import com.fenmevia.common.AppState;
import com.fenmevia.common.FileUtils;
import com.fenmevia.common.HttpClient;
import com.fenmevia.common.ResponseParser;
import com.fenmevia.common.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the model in chunks, appending each chunk's Data string to ImageStore, then writes the
 * joined data to the model file.
 */
public class TrainingDataDownloadTask extends AsyncTask<String, String, String> {

    private String loginId;
    private String password;
    private String serverUrl;
    private String merchantId;
    private Activity activity;
    private String appCode;
    public static String modelFileNameKey = "MODEL_FILE_NAME";

    Map<String,String> responseParams;
    // Set when a chunk request fails or its response is empty or malformed.
    private boolean chunkFailed = false;

    public TrainingDataDownloadTask(Activity activity,
                                    String loginId, String password,
                                    String serverUrl, String merchantId,
                                    String appCode)
    {
        this.loginId = loginId;
        this.password = password;
        this.serverUrl = serverUrl;
        this.merchantId = merchantId;
        this.activity = activity;
        this.appCode = appCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings)
    {
        // The loop always runs at least once and stops at the first failed chunk. The total is
        // refreshed by each response. For example, starting at 0 with a total of 3, it sends three
        // requests.
        int index = ImageStore.getChunkId();
        do
        {
            downloadChunk();
            index++;
        } while (!chunkFailed && index < ImageStore.getTotalChunks());

        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs after all chunks are fetched. The folder name comes from the last chunk. A model
        // with a failed chunk is neither written nor marked as downloaded.
        if (!chunkFailed)
        {
            FileUtils.writeToFile(AppState.filesRoot+AppState.modelFolderName+ File.separator+AppState.modelFileName, ImageStore.getModelData());
            ImageProcessingSDK.setIsModelDownloaded(true);
        }
        super.onPostExecute(result);
    }

    private void downloadChunk()
    {
        // Each chunk is judged by its own response only.
        responseParams = new HashMap<>();
        try
        {
            String request = buildRequestXml(loginId, password, merchantId, appCode);
            HttpClient httpClient = new HttpClient(true);

            String response = httpClient.post(request, serverUrl, false);
            StringUtils.log("ModelTrainingDataDownload Response XML", response);

            if(!StringUtils.isEmpty(response))
            {
                responseParams = ResponseParser.parse(response);

            }

            if(!responseParams.isEmpty())
            {
                String data = responseParams.get("Data");
                String algorithmId = responseParams.get("Name");
                String chunkId = responseParams.get("ChunkId");
                String nextChunkId = responseParams.get("NextChunkId");
                String totalChunks = responseParams.get("TotalChunks");
                String finalCheckSum = responseParams.get("FinalCheckSum");

                // parseInt throws on a missing or non-numeric field. That fails this chunk before
                // its data is appended.
                ImageStore.setChunkId(Integer.parseInt(chunkId));
                ImageStore.setNextChunkId(Integer.parseInt(nextChunkId));
                ImageStore.setTotalChunks(Integer.parseInt(totalChunks));
                ImageStore.setFinalCheckSum(finalCheckSum);

                // Chunks are joined as strings in arrival order. Each request asks for the stored
                // NextChunkId.
                String previousBits = ImageStore.getModelData() + data;
                ImageStore.setModelData(previousBits);

                // For example, a unique id "X" gives the folder "PassiveFaceTrainingModel_X".
                AppState.modelFolderName = "PassiveFaceTrainingModel_" + ImageStore.getUniqueId();
                TfLiteProcessor.lastResult = algorithmId;
                LocalStore.save(activity, modelFileNameKey, algorithmId);

            }
            else
            {
                chunkFailed = true;
            }


        } catch (Exception e)
        {
            e.printStackTrace();
            chunkFailed = true;
        }

    }

    /**
     * Credential values are escaped before insertion. A null value becomes the text "null" inside
     * its element. The chunk size is always 1024.
     */
    protected String buildRequestXml(String loginId, String password, String merchantId, String appcode)
    {
        String uniqueId = ImageStore.getUniqueId();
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
                .append("<KeyUniqueId>"+ escapeXml(uniqueId) +"</KeyUniqueId>")
                .append("</KeyInfo>")
                .append("<TrainingData>")
                .append("<Type>PassiveFaceTrainingModel</Type>")
                .append("</TrainingData>")
                .append("<ChunkDetails>")
                .append("<ChunkId>"+ ImageStore.getNextChunkId() +"</ChunkId>")
                .append("<ChunkSize>1024</ChunkSize>")
                .append("</ChunkDetails>")
                .append("</TrainingDataDetails>")
                .append("</ThirdPartyTrainingDataDownloadRq>");

        return xml.toString();
    }

    // Escapes XML special characters so values cannot alter the request structure
    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return null;
        }
        // "&" is replaced first so the entities added by later replacements are not escaped twice.
        // For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
