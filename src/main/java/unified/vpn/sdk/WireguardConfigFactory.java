/*
 * Turns server connect settings into a WireGuard Config and then into VPN tun parameters.
 * buildWireguardConfig makes one interface with the internal IP, the key pair and the resolved DNS
 * servers, plus one peer with the server key, endpoint and keepalive that takes all IPv4 traffic.
 * buildVpnParams reads that Config back into VpnTunParams: a fixed MTU, DNS servers, a route for
 * each allowed IP and an address for each interface address.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.ParseException;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class WireguardConfigFactory {

    /**
     * Throws UnknownHostException when a DNS entry cannot be resolved, ParseException for a bad
     * endpoint or network string, and KeyFormatException for a server key that is not valid
     * base64.
     */
    public Config buildWireguardConfig(
            WireguardConnectConfig connectConfig,
            KeyPair keyPair
    ) throws ParseException, UnknownHostException, BadConfigException, KeyFormatException {

        // Any address containing ':' is taken as an IPv6 literal and wrapped in brackets below.
        String address = connectConfig.getConnectAddress();
        int connectPort = connectConfig.getConnectPort();


        // Builds "host:port" ("[host]:port" for IPv6) with ENGLISH locale so the port is formatted
        // with plain ASCII digits.
        InetEndpoint serverEndpoint = InetEndpoint.parse(String.format(Locale.ENGLISH,
                address.contains(":") ? "[%s]:%d" : "%s:%d", address, connectPort));
        // InetAddress.getByName parses a literal IP directly, but a host name is resolved on the
        // calling thread. An empty server list gives an interface with no DNS servers.
        List<InetAddress> dnsList = new LinkedList<>();
        for (String dns : connectConfig.getDnsServers()) {
            dnsList.add(InetAddress.getByName(dns));
        }

        return new Config.Builder()
                .setInterface(new Interface.Builder()
                        .addAddress(InetNetwork.parse(connectConfig.getInternalIp()))
                        .setKeyPair(keyPair)
                        .addDnsServers(dnsList)
                        .build())
                .addPeer(new Peer.Builder()
                        .addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
                        .setPersistentKeepalive(connectConfig.getKeepAliveSeconds())
                        .setPublicKey(Key.fromBase64(connectConfig.getServerPublicKey()))
                        .setEndpoint(serverEndpoint)
                        .build())
                .build();
    }

    public VpnTunParams buildVpnParams(
            @NonNull VpnServiceCredentials credentials,
            @NonNull Config config,
            @NonNull VpnTunFactory rawParamsFactory
    ) {
        // 1500 less the 80 bytes that IPv6, UDP and WireGuard add around each packet.
        int mtu = 1420;
        VpnTunParams vpnTunParams = rawParamsFactory.createVpnTunParams(credentials);
        vpnTunParams.setMtu(mtu);
        WireguardTransport.LOGGER.debug("mut set: %s", mtu);
        for (InetAddress dnsServer: config.getInterface().getDnsServers()) {
            vpnTunParams.addDnsServer(dnsServer.getHostAddress());
            WireguardTransport.LOGGER.debug("dns server added: %s", dnsServer.getHostAddress());
        }
        for (Peer peer : config.getPeers()) {
            for (InetNetwork allowedIp : peer.getAllowedIps()) {
                vpnTunParams.addRoute(allowedIp.getAddress(), allowedIp.getMask());
                WireguardTransport.LOGGER.debug("route added: %s:%s", allowedIp.getAddress(), allowedIp.getMask());
            }
        }
        for (InetNetwork interfaceAddress: config.getInterface().getAddresses()) {
            vpnTunParams.addAddress(
                    interfaceAddress.getAddress(), interfaceAddress.getMask());
            WireguardTransport.LOGGER.debug("address added: %s:%s", interfaceAddress.getAddress(), interfaceAddress.getMask());
        }
        vpnTunParams.setConfigureIntent(null);
        return vpnTunParams;
    }
}
