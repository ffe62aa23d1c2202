// Stand-in for the VPN SDK core's transport base class: the hooks that a transport implements,
// and notifications passed on to the one listener that the host sets.
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class VpnTransport {

    public interface Listener {
        void onConnected();

        void onDisconnected(@NonNull VpnException e);

        void onTrafficUpdated(long tx, long rx);
    }

    @NonNull
    protected final VpnTunFactory vpnTunFactory;
    @NonNull
    protected final TransportErrorCollector transportErrorCollector;
    @Nullable
    private Listener listener;

    protected VpnTransport(@NonNull VpnTunFactory vpnTunFactory, @NonNull TransportErrorCollector transportErrorCollector) {
        this.vpnTunFactory = vpnTunFactory;
        this.transportErrorCollector = transportErrorCollector;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    protected abstract void onStartVpn(@NonNull VpnServiceCredentials credentials);

    protected abstract void onUpdateConfig(@NonNull VpnServiceCredentials credentials);

    protected abstract void onStopVpn();

    @NonNull
    protected abstract ConnectionStatus getConnectionStatus();

    @NonNull
    protected abstract String getTransportName();

    @NonNull
    protected abstract String version();

    protected abstract boolean isSupportsPersistTun();

    @NonNull
    protected Bundle performBundleOperation(int operation, @NonNull Bundle data) {
        return new Bundle();
    }

    protected void notifyConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    protected void notifyDisconnected(@NonNull VpnException e) {
        if (listener != null) {
            listener.onDisconnected(e);
        }
    }

    protected void notifyTrafficUpdated(long tx, long rx) {
        if (listener != null) {
            listener.onTrafficUpdated(tx, rx);
        }
    }
}
