/*
 * One static method with no state; the private constructor blocks instances.
 */
package com.tortavia.clingsdk.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the binding token for cwsFinishBinding: each token byte XOR the band's key byte at
 * (index + pos) modulo the key length, written as lower-case hex. Applying the XOR again decodes it.
 */
public final class TokenCodec {
    private TokenCodec() {
    }

    public static String encode(String key, String token, int pos) {
        byte[] k = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        // A null key counts as empty and leaves every byte unchanged; a null token throws.
        byte[] t = token.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(t.length * 2);
        for (int i = 0; i < t.length; i++) {
            // floorMod keeps the index in range when pos is negative: i 0, pos -1 and key length 4
            // give index 3.
            int x = k.length == 0 ? 0 : k[Math.floorMod(i + pos, k.length)];
            // Masking with 0xff undoes sign extension, so a result of -1 prints as ff and every
            // byte takes exactly two digits.
            sb.append(String.format("%02x", (t[i] ^ x) & 0xff));
        }
        return sb.toString();
    }
}
