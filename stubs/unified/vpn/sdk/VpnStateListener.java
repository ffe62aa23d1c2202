// Stand-in for the VPN SDK core's state listener.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface VpnStateListener {
    void vpnStateChanged(@NonNull VpnState vpnState);

    void vpnError(@NonNull VpnException e);
}
