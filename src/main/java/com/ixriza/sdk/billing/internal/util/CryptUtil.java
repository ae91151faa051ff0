/*
 * Produces Base64 text without line breaks from two schemes: AES under a key derived from a seed,
 * and a byte-wise XOR with an int key.
 */
package com.ixriza.sdk.billing.internal.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encodings of the billing protocol.
 */
public class CryptUtil {

    /**
     * AES (ECB, PKCS5 padding) with the MD5 of seed as the key, Base64 encoded.
     */
    public static String aesEncrypt(String text, String seed) {
        try {
            // MD5 always gives 16 bytes, so the cipher runs as AES-128 whatever the seed's length.
            byte[] key = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Checked failures, and a null text or seed, all surface as IllegalStateException
            // because they are thrown inside the try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each UTF-8 byte XOR key, Base64 encoded; "" for empty text.
     */
    public static String xorEncryptWithBase64(String text, int key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Only the key's low eight bits matter, because the int result is cast back to a byte;
            // key 257 acts like key 1.
            bytes[i] = (byte) (bytes[i] ^ key);
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
