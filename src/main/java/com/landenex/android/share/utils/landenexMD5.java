package com.landenex.android.share.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Digest helpers for request signing: a random nonce and the lowercase hex MD5 of a text.
 */
public class landenexMD5 {
    private static final SecureRandom random = new SecureRandom();

    /**
     * 16 random bytes as 32 lowercase hex characters, new on every call.
     */
    public static String getNonce() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    /**
     * MD5 of the UTF-8 bytes of str as 32 lowercase hex characters, e.g. "" gives
     * "d41d8cd98f00b204e9800998ecf8427e".
     */
    public static String getMD5String(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime ships MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
