/*
 * Symmetric encryption of text with the fixed DESede key KEY. encode encrypts the UTF-8 bytes and
 * then Base64-encodes them, and decode reverses both steps. Each call gets a fresh Cipher from
 * cipher(). It uses java.util.Base64 rather than android.util.Base64.
 */
package com.calnotix.callkit.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES for the call-event protocol. Pure Java, so the stand-in server shares it.
 */
public class DES3Util {

    private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";
    /**
     * DESede needs 24 key bytes. US-ASCII keeps the byte count equal to the character count.
     */
    private static final byte[] KEY = "CalnotixCallKitDes3Key24".getBytes(StandardCharsets.US_ASCII);

    /**
     * Base64 (no line breaks) of the cipher text of the UTF-8 bytes.
     */
    public static String encode(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Encryption failures are rethrown unchecked, whereas decode turns every failure into
            // null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reverse of encode; null for input that is not such a text.
     */
    public static String decode(String text) {
        try {
            // Malformed Base64, wrong padding after decryption and a null text all throw, and the
            // catch below turns each of them into null.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
        return cipher;
    }
}
