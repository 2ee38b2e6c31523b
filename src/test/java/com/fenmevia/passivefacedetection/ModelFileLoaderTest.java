/*
 * Checks that ModelFileLoader decrypts a model file using a key given as Base64 text, and exposes
 * the plain bytes through the static getModelBytes. Each test writes a fresh temporary file,
 * builds a loader on its path and then reads the static result. Because that result is static, it
 * is cleared before every test.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModelFileLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The loader takes its key as Base64 text without line breaks, so the raw test key is encoded
     * once here.
     */
    private final String key = Base64.encodeToString(FaceScenes.KEY, Base64.NO_WRAP);

    @Before
    public void forgetTheLoadedModel() {
        // modelBytes is static and outlives a test. Without clearing it, a failed load would still
        // show an earlier test's bytes, and aWrongKeyLoadsNothing could never see null.
        ReflectionHelpers.setStaticField(ModelFileLoader.class, "modelBytes", null);
    }

    private File file(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void anEncryptedFileIsReadRaw() throws Exception {
        File model = file(FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY));
        new ModelFileLoader(model.getPath(), key);
        assertArrayEquals(FaceScenes.model(), ModelFileLoader.getModelBytes());
    }

    @Test
    public void anEncryptedFileIsReadAsBase64Text() throws Exception {
        // The same ciphertext stored as line-wrapped Base64 text must decode to the same model.
        File model = file(Base64.encode(FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY), Base64.DEFAULT));
        new ModelFileLoader(model.getPath(), key);
        assertArrayEquals(FaceScenes.model(), ModelFileLoader.getModelBytes());
    }

    @Test
    public void aWrongKeyLoadsNothing() throws Exception {
        File model = file(FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY));
        // A different sixteen-byte key must leave modelBytes null.
        new ModelFileLoader(model.getPath(), Base64.encodeToString("fedcba9876543210".getBytes("US-ASCII"), Base64.NO_WRAP));
        assertNull(ModelFileLoader.getModelBytes());
    }
}
