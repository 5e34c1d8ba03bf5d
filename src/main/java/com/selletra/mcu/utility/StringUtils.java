/*
 * Static helpers that make random UUID strings, encode and decode bytes as hex, and print the
 * SHA-1 digest of a byte buffer as lowercase hex.
 */
package com.selletra.mcu.utility;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class StringUtils {

    public static String gen_uuid() {
        return UUID.randomUUID().toString();
    }

    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking with 0xff turns a negative byte into 0 to 255, so each byte gives exactly
            // two digits; (byte) -1 prints "ff".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ASCII hex in either case; a trailing odd digit is ignored.
    public static byte[] hex2byte(byte[] ascii_hex) {
        byte[] b = new byte[ascii_hex.length / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(ascii_hex[2 * i], 16) << 4) | Character.digit(ascii_hex[2 * i + 1], 16));
        }
        return b;
    }

    // The stream is a ByteArrayOutputStream holding a downloaded file; it stays usable.
    public static String SHA1checksum(OutputStream os) {
        try {
            // The cast throws ClassCastException for any other stream type. The 20-byte digest
            // becomes 40 hex characters.
            return byte2hex(MessageDigest.getInstance("SHA-1").digest(((ByteArrayOutputStream) os).toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
