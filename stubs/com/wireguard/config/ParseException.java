// Stand-in for WireGuard's ParseException (the library is not served here).
package com.wireguard.config;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
