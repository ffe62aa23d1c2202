// Stand-in for WireGuard's key format error (the library is not served here).
package com.wireguard.crypto;

public class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }
}
