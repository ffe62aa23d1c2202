// Stand-in for WireGuard's key pair (the library is not served here): a Curve25519 pair made by
// the JDK's X25519.
package com.wireguard.crypto;

import androidx.annotation.NonNull;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Arrays;

public class KeyPair {
    @NonNull
    private final Key privateKey;
    @NonNull
    private final Key publicKey;

    public KeyPair() {
        java.security.KeyPair pair;
        try {
            pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The raw 32-byte keys end both the PKCS#8 and the X.509 encodings.
        privateKey = new Key(tail(pair.getPrivate().getEncoded()));
        publicKey = new Key(tail(pair.getPublic().getEncoded()));
    }

    private static byte[] tail(byte[] encoded) {
        return Arrays.copyOfRange(encoded, encoded.length - Key.LENGTH, encoded.length);
    }

    @NonNull
    public Key getPrivateKey() {
        return privateKey;
    }

    @NonNull
    public Key getPublicKey() {
        return publicKey;
    }
}
