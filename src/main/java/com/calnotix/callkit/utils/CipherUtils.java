/*
 * Two stateless helpers: an MD5 hex digest and RSA public-key encryption of data of any length.
 * Both create their JCA objects on every call.
 */
package com.calnotix.callkit.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CipherUtils {

    /**
     * MD5 of the UTF-8 bytes as lowercase hex.
     */
    public static String hashWithMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte yields two hex digits, high nibble first, and the masks remove sign
                // extension. For example, byte -85 gives (b >> 4) & 0xf = 10, which is "a", and b
                // & 0xf = 11, which is "b".
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this wraps a checked exception
            // that is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * key is the Base64 text of an X.509 public key. The data is encrypted with PKCS#1 padding in
     * blocks of the key size minus 11 bytes; the joined blocks come back as Base64 without line
     * breaks, or null on failure.
     */
    public static String encryptWithRSA(byte[] data, byte[] key) {
        try {
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The modulus length in bytes minus the 11 bytes that PKCS#1 v1.5 padding needs. A
            // 2048-bit key gives 256 - 11 = 245 bytes per block.
            int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int offset = 0; offset < data.length; offset += block) {
                // Each block is encrypted on its own into a full modulus-sized chunk. With a
                // 2048-bit key, 300 bytes become two 256-byte chunks, which is 512 bytes before
                // Base64.
                out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
