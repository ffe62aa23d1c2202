// Stand-in for WireGuard's [Interface] section (the library is not served here).
package com.wireguard.config;

import androidx.annotation.NonNull;

import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Interface {
    @NonNull
    private final List<InetNetwork> addresses;
    @NonNull
    private final List<InetAddress> dnsServers;
    @NonNull
    private final KeyPair keyPair;

    private Interface(@NonNull Builder builder) {
        // The copies are plain modifiable lists that keep duplicates, whereas the library's
        // Interface holds its addresses and DNS servers in unmodifiable sets.
        addresses = new ArrayList<>(builder.addresses);
        dnsServers = new ArrayList<>(builder.dnsServers);
        keyPair = builder.keyPair;
    }

    @NonNull
    public List<InetNetwork> getAddresses() {
        return addresses;
    }

    @NonNull
    public List<InetAddress> getDnsServers() {
        return dnsServers;
    }

    @NonNull
    public KeyPair getKeyPair() {
        return keyPair;
    }

    @NonNull
    String toWgQuickString() {
        StringBuilder sb = new StringBuilder();
        if (!addresses.isEmpty()) {
            sb.append("Address = ").append(join(addresses)).append('\n');
        }
        if (!dnsServers.isEmpty()) {
            List<String> dns = new ArrayList<>();
            for (InetAddress server : dnsServers) {
                dns.add(server.getHostAddress());
            }
            sb.append("DNS = ").append(join(dns)).append('\n');
        }
        sb.append("PrivateKey = ").append(keyPair.getPrivateKey().toBase64()).append('\n');
        return sb.toString();
    }

    @NonNull
    static String join(@NonNull Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item);
        }
        return sb.toString();
    }

    public static final class Builder {
        private final List<InetNetwork> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private KeyPair keyPair;

        @NonNull
        public Builder addAddress(@NonNull InetNetwork address) {
            addresses.add(address);
            return this;
        }

        @NonNull
        public Builder addDnsServers(@NonNull Collection<? extends InetAddress> servers) {
            dnsServers.addAll(servers);
            return this;
        }

        @NonNull
        public Builder setKeyPair(@NonNull KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        @NonNull
        public Interface build() throws BadConfigException {
            if (keyPair == null) {
                throw new BadConfigException("interface must have a private key");
            }
            return new Interface(this);
        }
    }
}
