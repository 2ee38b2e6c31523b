package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.fenmevia.client.ImageProcessingSDK;
import com.fenmevia.common.AppState;
import com.fenmevia.imageprocessing.ImageStore;
import com.fenmevia.servers.IdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTaskTest {

    private IdServer server;

    @Before
    public void start() throws Exception {
        server = new IdServer();
        ReflectionHelpers.setStaticField(ModelFileLoader.class, "modelBytes", null);
        ImageProcessingSDK.setIsModelDownloaded(false);
        ImageStore.setModelVersion("8");
        ImageStore.setKeyUniqueId("");
        ImageStore.setModelKey(Base64.encodeToString(FaceScenes.KEY, Base64.NO_WRAP));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theStartDownloadsTheModelAndAsksAgainForOneThatFailsValidation() throws Exception {
        byte[] model = FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY);
        server.modelFiles.add(FaceScenes.encrypt(FaceScenes.model(), "fedcba9876543210".getBytes("US-ASCII")));
        server.modelFiles.add(model);
        ImageProcessingSDK.getInstance().start(Robolectric.buildActivity(Activity.class).setup().get(), null,
                server.url("/upsert"), "agent", "secret", "M1", "APP");

        long end = System.currentTimeMillis() + 20000;
        while (!ImageProcessingSDK.isModelDownloaded && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ImageProcessingSDK.isModelDownloaded);
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0).contains("<ResponseType>URL</ResponseType>"));
        File landed = new File(AppState.filesRoot + "PassiveFaceTrainingModel_8", AppState.modelFileName);
        assertArrayEquals(model, Files.readAllBytes(landed.toPath()));
        assertEquals("PassiveFaceModel_1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ImageProcessingSDK", Context.MODE_PRIVATE).getString(ModelDownloadTask.modelFileNameKey, ""));
    }
}
