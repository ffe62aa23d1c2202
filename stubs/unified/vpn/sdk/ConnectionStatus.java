// Stand-in for the VPN SDK core's connection status: it holds what its constructor gets.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

public class ConnectionStatus {
    @NonNull
    public final List<IpsInfo> successInfo;
    @NonNull
    public final List<IpsInfo> failInfo;
    @NonNull
    public final String protocol;
    @NonNull
    public final String sessionId;
    @NonNull
    public final String protocolVersion;

    public ConnectionStatus(@NonNull List<IpsInfo> successInfo, @NonNull List<IpsInfo> failInfo,
                            @NonNull String protocol, @NonNull String sessionId, @NonNull String protocolVersion) {
        this.successInfo = successInfo;
        this.failInfo = failInfo;
        this.protocol = protocol;
        this.sessionId = sessionId;
        this.protocolVersion = protocolVersion;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectionStatus(success=" + successInfo + ", fail=" + failInfo + ", protocol=" + protocol
                + ", sessionId=" + sessionId + ", version=" + protocolVersion + ")";
    }
}
