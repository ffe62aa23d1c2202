// Stand-in for WireGuard's address with a prefix length (the library is not served here).
package com.wireguard.config;

import androidx.annotation.NonNull;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetNetwork {
    @NonNull
    private final InetAddress address;
    private final int mask;

    private InetNetwork(@NonNull InetAddress address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    @NonNull
    public static InetNetwork parse(@NonNull String network) throws ParseException {
        int slash = network.indexOf('/');
        try {
            // getByName also resolves host names through DNS, so a name is accepted here; the
            // library's parser accepts only numeric addresses.
            InetAddress address = InetAddress.getByName(slash < 0 ? network : network.substring(0, slash));
            int maxMask = address instanceof Inet4Address ? 32 : 128;
            int mask = slash < 0 ? maxMask : Integer.parseInt(network.substring(slash + 1));
            if (mask < 0 || mask > maxMask) {
                throw new ParseException("bad prefix length: " + network);
            }
            return new InetNetwork(address, mask);
        } catch (UnknownHostException | NumberFormatException e) {
            throw new ParseException("bad network: " + network);
        }
    }

    @NonNull
    public InetAddress getAddress() {
        return address;
    }

    public int getMask() {
        return mask;
    }

    @NonNull
    @Override
    public String toString() {
        return address.getHostAddress() + "/" + mask;
    }
}
