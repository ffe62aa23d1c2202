// Stand-in for WireGuard's host:port endpoint (the library is not served here).
package com.wireguard.config;

import androidx.annotation.NonNull;

public final class InetEndpoint {
    @NonNull
    private final String host;
    private final int port;

    private InetEndpoint(@NonNull String host, int port) {
        this.host = host;
        this.port = port;
    }

    @NonNull
    public static InetEndpoint parse(@NonNull String endpoint) throws ParseException {
        int colon = endpoint.lastIndexOf(':');
        try {
            return new InetEndpoint(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
        } catch (RuntimeException e) {
            throw new ParseException("bad endpoint: " + endpoint);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return host + ":" + port;
    }
}
