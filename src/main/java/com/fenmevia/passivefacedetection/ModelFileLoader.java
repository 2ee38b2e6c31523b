/*
 * Decrypts a model file with a Base64-encoded key and caches the result in a static array shared
 * by every instance. The constructor loads only when nothing is cached yet and the file exists;
 * loadModel first reads the file as raw bytes, then falls back to reading it as Base64 text.
 */
package com.fenmevia.passivefacedetection;

import android.util.Base64;

import com.fenmevia.crypto.ModelDecryptor;
import com.fenmevia.common.FileUtils;

import java.io.File;

public class ModelFileLoader {

    private static byte[] modelBytes = null;

    public ModelFileLoader(String filePath, String keyParameter)
    {
        if(modelBytes == null)
        {
            //Decrypt the model file with the key parameter
            if (FileUtils.fileExists(filePath))
            {
                loadModel(filePath, keyParameter);
            }
        }
    }

    public void loadModel(String filePath, String keyParameter)
    {
        try
        {
            byte[] fileBytes = FileUtils.readBytes(new File(filePath));  // if file is encrypted
            modelBytes = ModelDecryptor.decrypt(fileBytes, Base64.decode(keyParameter, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // Runs only when the raw-byte attempt throws; if this also throws, modelBytes
                // keeps its earlier value, which is null before any success.
                byte[] fileBytes = Base64.decode(FileUtils.readText(new File(filePath)), Base64.DEFAULT); // if file is base64 encoded
                modelBytes = ModelDecryptor.decrypt(fileBytes, Base64.decode(keyParameter, Base64.DEFAULT));
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    public static byte[] getModelBytes()
    {
       return modelBytes;
    }

}
