// Stand-in for WireGuard's 32-byte Curve25519 key (the library is not served here).
package com.wireguard.crypto;

import androidx.annotation.NonNull;

import java.util.Base64;

/**
 * No equals is defined, so two keys with the same bytes still compare unequal; the library's Key
 * compares its bytes.
 */
public final class Key {
    public static final int LENGTH = 32;
    @NonNull
    private final byte[] bytes;

    Key(@NonNull byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @NonNull
    public static Key fromBase64(@NonNull String base64) throws KeyFormatException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("key is not base64: " + e.getMessage());
        }
        if (bytes.length != LENGTH) {
            throw new KeyFormatException("key must be " + LENGTH + " bytes, not " + bytes.length);
        }
        return new Key(bytes);
    }

    @NonNull
    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @NonNull
    public String toHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
