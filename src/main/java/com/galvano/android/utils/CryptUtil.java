package com.galvano.android.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes the market secrets that the billing server sends, with the IV, key and encryption type
 * that the common server's /key/info gave (Galvano.requestKeyInfo). Type 1 is AES-128 in CBC mode
 * with PKCS5 padding over Base64 text; its key is the first 16 bytes of SHA-256(gKey + client
 * secret). Any other type means the server sent the value plain.
 */
public class CryptUtil {
    public static final int ENCRYPT_TYPE_AES = 1;

    public static String gKey = "";
    private static String ivKey = "";
    /**
     * 0 until useEncryptType is called, so values pass through unchanged until key info is loaded.
     */
    private static int encryptType = 0;

    public static void setIvkey(String iv) {
        ivKey = iv == null ? "" : iv;
    }

    public static void useEncryptType(int type) {
        encryptType = type;
    }

    /**
     * Returns the plain value, or null when it cannot be decoded with the loaded key info.
     */
    public static String deCrypt(String value, String clientSecret) {
        // A null value, or any type other than AES, is returned as it is.
        if (value == null || encryptType != ENCRYPT_TYPE_AES) {
            return value;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((gKey + clientSecret).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(ivKey.getBytes(StandardCharsets.UTF_8), 16)));
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            JoypleLogger.e(e, "[CryptUtil] deCrypt failed : %s", e.getMessage());
            // Null here means the decode failed; callers must tell it apart from a value passed
            // through.
            return null;
        }
    }
}
