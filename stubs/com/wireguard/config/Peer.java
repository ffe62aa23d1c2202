// Stand-in for WireGuard's [Peer] section (the library is not served here).
package com.wireguard.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.crypto.Key;

import java.util.ArrayList;
import java.util.List;

public final class Peer {
    @NonNull
    private final List<InetNetwork> allowedIps;
    @Nullable
    private final InetEndpoint endpoint;
    private final int persistentKeepalive;
    @NonNull
    private final Key publicKey;

    private Peer(@NonNull Builder builder) {
        // The copy is a modifiable list that keeps duplicate entries, whereas the library's Peer
        // holds its allowed IPs in an unmodifiable set.
        allowedIps = new ArrayList<>(builder.allowedIps);
        endpoint = builder.endpoint;
        persistentKeepalive = builder.persistentKeepalive;
        publicKey = builder.publicKey;
    }

    @NonNull
    public List<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    @NonNull
    String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!allowedIps.isEmpty()) {
            sb.append("AllowedIPs = ").append(Interface.join(allowedIps)).append('\n');
        }
        if (endpoint != null) {
            sb.append("Endpoint = ").append(endpoint).append('\n');
        }
        if (persistentKeepalive > 0) {
            sb.append("PersistentKeepalive = ").append(persistentKeepalive).append('\n');
        }
        sb.append("PublicKey = ").append(publicKey.toBase64()).append('\n');
        return sb.toString();
    }

    @NonNull
    String toWgUserspaceString() {
        StringBuilder sb = new StringBuilder();
        sb.append("public_key=").append(publicKey.toHex()).append('\n');
        if (endpoint != null) {
            sb.append("endpoint=").append(endpoint).append('\n');
        }
        // This line is written even when the interval is 0; the library writes
        // persistent_keepalive_interval only when a keepalive has been set.
        sb.append("persistent_keepalive_interval=").append(persistentKeepalive).append('\n');
        sb.append("replace_allowed_ips=true\n");
        for (InetNetwork allowedIp : allowedIps) {
            sb.append("allowed_ip=").append(allowedIp).append('\n');
        }
        return sb.toString();
    }

    public static final class Builder {
        private final List<InetNetwork> allowedIps = new ArrayList<>();
        private InetEndpoint endpoint;
        private int persistentKeepalive;
        private Key publicKey;

        @NonNull
        public Builder addAllowedIp(@NonNull InetNetwork allowedIp) {
            allowedIps.add(allowedIp);
            return this;
        }

        @NonNull
        public Builder setEndpoint(@NonNull InetEndpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @NonNull
        public Builder setPersistentKeepalive(int persistentKeepalive) {
            this.persistentKeepalive = persistentKeepalive;
            return this;
        }

        @NonNull
        public Builder setPublicKey(@NonNull Key publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        @NonNull
        public Peer build() throws BadConfigException {
            if (publicKey == null) {
                throw new BadConfigException("peer must have a public key");
            }
            return new Peer(this);
        }
    }
}
