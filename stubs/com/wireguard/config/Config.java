// Stand-in for WireGuard's tunnel config (the library is not served here): the wg-quick text and
// the backend's userspace text, computed from its sections.
package com.wireguard.config;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class Config {
    @NonNull
    private final Interface anInterface;
    @NonNull
    private final List<Peer> peers;

    private Config(@NonNull Interface anInterface, @NonNull List<Peer> peers) {
        this.anInterface = anInterface;
        this.peers = peers;
    }

    @NonNull
    public Interface getInterface() {
        return anInterface;
    }

    @NonNull
    public List<Peer> getPeers() {
        return peers;
    }

    @NonNull
    public String toWgQuickString() {
        StringBuilder sb = new StringBuilder("[Interface]\n").append(anInterface.toWgQuickString());
        for (Peer peer : peers) {
            sb.append("\n[Peer]\n").append(peer.toWgQuickString());
        }
        return sb.toString();
    }

    @NonNull
    public String toWgUserspaceString() {
        // Only the private key is written ahead of replace_peers here; the library's interface
        // section also writes its listen port when one is set.
        StringBuilder sb = new StringBuilder("private_key=")
                .append(anInterface.getKeyPair().getPrivateKey().toHex()).append('\n')
                .append("replace_peers=true\n");
        for (Peer peer : peers) {
            sb.append(peer.toWgUserspaceString());
        }
        return sb.toString();
    }

    public static final class Builder {
        private final List<Peer> peers = new ArrayList<>();
        private Interface anInterface;

        @NonNull
        public Builder setInterface(@NonNull Interface anInterface) {
            this.anInterface = anInterface;
            return this;
        }

        @NonNull
        public Builder addPeer(@NonNull Peer peer) {
            peers.add(peer);
            return this;
        }

        @NonNull
        public Config build() throws BadConfigException {
            // The library's Config.Builder reports a missing interface with an
            // IllegalArgumentException; this stub throws a checked BadConfigException instead.
            if (anInterface == null) {
                throw new BadConfigException("config must have an interface");
            }
            return new Config(anInterface, new ArrayList<>(peers));
        }
    }
}
