/*
 * A Wireguard-named ConnectionStatus that adds no state or behaviour; its constructor hands all
 * five arguments unchanged to the superclass.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

public class WireguardConnectionStatus extends ConnectionStatus {

    public WireguardConnectionStatus(@NonNull List<IpsInfo> successInfo,
                                     @NonNull List<IpsInfo> failInfo,
                                     @NonNull String protocol,
                                     @NonNull String sessionId,
                                     @NonNull String protocolVersion) {
        super(successInfo, failInfo, protocol, sessionId, protocolVersion);
    }
}
