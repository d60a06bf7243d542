/*
 * Computes an MD5 digest of the byte array given at construction through MessageDigest, and turns
 * digests into lower-case hex.
 */
package se.jalrizo.mobile.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array, handed on to java.security.
 */
public class MD5 {

    private final byte[] data;

    public MD5(byte[] data) {
        this.data = data;
    }

    public byte[] doFinal() {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Lower-case hex. */
    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift keeps sign extension out: byte 0xAB (-85) gives high nibble
            // 0xA, so "a", then low nibble "b".
            sb.append(Integer.toHexString((bytes[i] >> 4) & 0xF)).append(Integer.toHexString(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}
