package com.fenmevia.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a model file: AES-GCM, with the 12-byte IV in front of the ciphertext and its 128-bit
 * tag at the end.
 */
public class ModelDecryptor {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Throws on a wrong key or altered data, since the tag does not match.
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("No encrypted model data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }
}
