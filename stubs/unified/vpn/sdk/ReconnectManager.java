// Stand-in for the VPN SDK core's reconnect manager, which the host implements and attaches to
// its reconnect exception handlers.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface ReconnectManager {
    void scheduleVpnStart(@NonNull VpnStartArguments vpnStartArguments, long delayMs, @NonNull String reason);
}
