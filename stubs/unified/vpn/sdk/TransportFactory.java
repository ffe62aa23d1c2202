// Stand-in for the VPN SDK core's factory through which the host creates a transport.
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

public interface TransportFactory {

    @NonNull
    VpnTransport create(@NonNull Context context,
                        @NonNull SocketProtector socketProtector,
                        @NonNull VpnRouter vpnRouter,
                        @NonNull VpnRouter probeRouter,
                        @NonNull NetworkTypeSource networkTypeSource,
                        @NonNull VpnTunFactory vpnTunFactory,
                        @NonNull TransportErrorCollector transportErrorCollector);
}
