/*
 * Tests of downloading the encrypted passive-face model from a local IdServer. They cover the SDK
 * start path, ModelDownloadTask's validate-and-retry loop, downloadFile against an unreachable
 * host, and TrainingDataDownloadTask given an incomplete reply. Setup clears the static model
 * bytes and downloaded flag, and stores model version 8 and the Base64 form of the key FaceScenes
 * encrypts with, so no test inherits another's state. Served files use the FaceScenes layout, with
 * the IV in front. A copy sealed under a different key fails validation and causes another
 * request.
 */
package com.fenmevia.passivefacedetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadTaskTest {

    private IdServer server;

    @Before
    public void start() throws Exception {
        server = new IdServer();
        // Cleared by reflection so a model loaded by an earlier test isn't reused.
        ReflectionHelpers.setStaticField(ModelFileLoader.class, "modelBytes", null);
        ImageProcessingSDK.setIsModelDownloaded(false);
        ImageStore.setModelVersion("8");
        ImageStore.setKeyUniqueId("");
        // NO_WRAP keeps the encoded key on one line. Files sealed with FaceScenes.KEY decrypt with
        // it.
        ImageStore.setModelKey(Base64.encodeToString(FaceScenes.KEY, Base64.NO_WRAP));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theStartDownloadsTheModelAndAsksAgainForOneThatFailsValidation() throws Exception {
        byte[] model = FaceScenes.encrypt(FaceScenes.model(), FaceScenes.KEY);
        // The server first answers with a file sealed under a different key, then with the right
        // one. The first fails validation, so a second request fetches the good file.
        server.modelFiles.add(FaceScenes.encrypt(FaceScenes.model(), "fedcba9876543210".getBytes("US-ASCII")));
        server.modelFiles.add(model);
        ImageProcessingSDK.getInstance().start(Robolectric.buildActivity(Activity.class).setup().get(), null,
                server.url("/upsert"), "agent", "secret", "M1", "APP");

        // start downloads off the test thread, so the static flag is polled for up to twenty
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!ImageProcessingSDK.isModelDownloaded && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ImageProcessingSDK.isModelDownloaded);
        // Two requests in all; the first asks for a URL response type.
        assertEquals(2, server.requests.size());
        assertTrue(server.requests.get(0).contains("<ResponseType>URL</ResponseType>"));
        // The file lands in a folder named with model version 8, and the saved bytes are still the
        // encrypted file as served.
        File landed = new File(AppState.filesRoot + "PassiveFaceTrainingModel_8", AppState.modelFileName);
        assertArrayEquals(model, Files.readAllBytes(landed.toPath()));
        assertEquals("PassiveFaceModel_1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("ImageProcessingSDK", Context.MODE_PRIVATE).getString(ModelDownloadTask.modelFileNameKey, ""));
    }

    @Test
    public void aModelThatNeverValidatesIsTriedThreeTimes() throws Exception {
        server.modelFiles.add(FaceScenes.encrypt(FaceScenes.model(), "fedcba9876543210".getBytes("US-ASCII")));
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "model");
        folder.mkdirs();
        ModelDownloadTask task = new ModelDownloadTask(Robolectric.buildActivity(Activity.class).setup().get(),
                "agent", "secret", server.url("/upsert"), "M1", "APP", "", folder.getPath(), "");
        // Each fetch fails validation; the task stops after three requests and returns null.
        // Running it through outcome turns a hang into "still running" rather than a stuck test.
        assertNull(outcome(() -> task.doInBackground()));
        assertEquals(3, server.requests.size());
        assertFalse(ImageProcessingSDK.isModelDownloaded);
    }

    @Test
    public void anUnreachableModelFileIsTriedOnlyAFewTimes() throws Exception {
        // A null activity is passed; only downloadFile is exercised here.
        ModelDownloadTask task = new ModelDownloadTask(null, "agent", "secret", server.url("/upsert"), "M1", "APP", "", "", "");
        // downloadFile must give up and return false within twenty seconds; a hang would yield
        // "still running" and fail the assert.
        String target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "model.tflite").getPath();
        // nothing listens on port 1
        assertEquals(false, outcome(() -> task.downloadFile("http://127.0.0.1:1/model", target)));
    }

    @Test
    public void aChunkWithoutItsFieldsLeavesTheModelUndownloaded() {
        TrainingDataDownloadTask task = new TrainingDataDownloadTask(Robolectric.buildActivity(Activity.class).setup().get(),
                "agent", "secret", server.url("/upsert"), "M1", "APP");
        // Both steps run on the test thread. The request still carries the login id, yet a reply
        // lacking the chunk fields leaves the model marked undownloaded.
        task.doInBackground();
        task.onPostExecute(null);
        assertTrue(server.requests.get(0).contains("<Login_Id>agent</Login_Id>"));
        assertFalse(ImageProcessingSDK.isModelDownloaded);
    }

    /** What the work returns or throws on its own thread, or "still running" after twenty seconds. */
    private static Object outcome(Callable<Object> work) throws InterruptedException {
        // A one-element array lets the lambda hand its result back. It starts as "still running"
        // so a timeout is visible.
        Object[] outcome = {"still running"};
        Thread run = new Thread(() -> {
            try {
                outcome[0] = work.call();
            } catch (Throwable t) {
                outcome[0] = t;
            }
        });
        // A daemon thread can't keep the JVM alive if the work hangs. join returns after at most
        // twenty seconds with whatever has been stored.
        run.setDaemon(true);
        run.start();
        run.join(20000);
        return outcome[0];
    }
}
