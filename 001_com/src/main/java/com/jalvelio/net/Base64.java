/*
 * Wraps java.util.Base64; decode uses the MIME decoder, so line breaks and other non-alphabet
 * characters are skipped.
 */
package com.jalvelio.net;

/**
 * Standard (RFC 4648) Base64 encoding and decoding.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
