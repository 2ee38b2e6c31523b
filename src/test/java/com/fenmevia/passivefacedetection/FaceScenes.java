package com.fenmevia.passivefacedetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.fenmevia.carddetection.CardDetectionModelActivityTest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.fotoapparat.preview.Frame;

/**
 * Test data of the face screens: model files and camera frames of a face.
 */
public class FaceScenes {

    public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /** A model file as the server ships it: AES-GCM with the IV in front. */
    public static byte[] encrypt(byte[] model, byte[] key) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(model);
        byte[] file = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, file, 0, iv.length);
        System.arraycopy(sealed, 0, file, iv.length, sealed.length);
        return file;
    }

    /** The smallest buffer the interpreter takes for a TensorFlow Lite model. */
    public static byte[] model() {
        return new byte[]{0x1c, 0, 0, 0, 'T', 'F', 'L', '3', 0, 0, 0, 0};
    }

    /** An upright 480x640 scene: a face-sized ellipse of one colour on a background of another. */
    public static Bitmap scene(int background, int face) {
        Bitmap scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(face);
        canvas.drawOval(100, 80, 380, 560, paint);
        return scene;
    }

    /** The scene as the front camera gives it: 640x480 NV21, turned a quarter clockwise. */
    public static Frame frontCameraFrame(Bitmap scene) {
        Matrix quarter = new Matrix();
        quarter.postRotate(90);
        return CardDetectionModelActivityTest.nv21(Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), quarter, false));
    }

    /** A warm scene: the interpreter stand-in scores it live. */
    public static Frame liveFace() {
        return frontCameraFrame(scene(Color.rgb(250, 210, 190), Color.rgb(235, 160, 130)));
    }

    /** A cold scene: the interpreter stand-in scores it a spoof. */
    public static Frame coldFace() {
        return frontCameraFrame(scene(Color.rgb(150, 170, 200), Color.rgb(120, 150, 190)));
    }
}
