// Stand-in for WireGuard's BadConfigException (the library is not served here).
package com.wireguard.config;

public class BadConfigException extends Exception {
    public BadConfigException(String message) {
        super(message);
    }
}
