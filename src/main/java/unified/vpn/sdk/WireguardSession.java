/*
 * Runs one established WireGuard tunnel. start hands the tunnel descriptor, config and session id
 * to the binary, and begins a fixed-rate traffic poll that feeds the TrafficListener. stop halts
 * the binary, and only if that succeeds does it cancel the ping job, tell the controller to
 * disconnect and cancel the poll. State reaches the transport through the VpnStateListener, which
 * stop clears, so the session reports nothing after its first stop.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.CancellationTokenSource;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class WireguardSession implements BinaryApi.TunnelStateListener {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardSession");

    @NonNull
    final WireguardConnectConfig connectResponse;
    @NonNull
    private final Config wireguardConfig;
    @NonNull
    private final BinaryApi binaryApi;
    @NonNull
    private final TrafficListener trafficListener;
    @NonNull
    private final ScheduledExecutorService executorService;
    @NonNull
    private final VpnServiceCredentials credentials;
    @NonNull
    private final Job pingJob;
    @NonNull
    private final WireguardDataSource api;
    @NonNull
    private final ParcelFileDescriptor tunnelFileDescriptor;
    /**
     * Not final because stop clears it; while it is null, start and stop report no state.
     */
    @Nullable
    private VpnStateListener vpnStateListener;
    @NonNull
    private final WireguardSettings settings;
    /**
     * Each stop cancels this source and puts a fresh, uncancelled one in its place.
     */
    @NonNull
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Handle of the traffic poll, set by the first start and never cleared, so it also marks that
     * start has run.
     */
    @Nullable
    private ScheduledFuture<?> daemon;


    WireguardSession(@NonNull WireguardConnectConfig connectResponse,
                     @NonNull Config config,
                     @NonNull WireguardSettings wireguardSettings,
                     @NonNull VpnServiceCredentials credentials,
                     @NonNull WireguardDataSource api,
                     @NonNull Job pingJob,
                     @NonNull BinaryApi binaryApi,
                     @NonNull ScheduledExecutorService executorService,
                     @Nullable ParcelFileDescriptor tunnelFileDescriptor,
                     @NonNull TrafficListener trafficListener,
                     @NonNull VpnStateListener vpnStateListener) {
        this.credentials = credentials;
        this.binaryApi = binaryApi;
        this.connectResponse = connectResponse;
        this.api = api;
        this.pingJob = pingJob;
        this.wireguardConfig = config;
        this.settings = wireguardSettings;
        this.executorService = executorService;
        this.trafficListener = trafficListener;
        this.vpnStateListener = vpnStateListener;

        // The parameter is annotated Nullable, but null is rejected here so the final field is
        // never null.
        if (tunnelFileDescriptor == null) {
            throw new IllegalArgumentException("tunnelFileDescriptor must not be null");
        }
        this.tunnelFileDescriptor = tunnelFileDescriptor;

        this.cancellationTokenSource = new CancellationTokenSource();
    }

    /**
     * Only a stop not asked for by the user (fromUser false) reports IDLE, which the transport's
     * listener turns into a disconnect with code -101.
     */
    public void stop(boolean fromUser) {
        boolean stopResult = binaryApi.stop();
        LOGGER.info("stop session: %s, called from from user: %s result: %s", this, fromUser, stopResult);
        // When the binary reports that stopping failed, the ping job, controller session and poll
        // are left running, but the listener is still cleared below.
        if (stopResult) {
            pingJob.cancel();
            api.disconnect(credentials.config, credentials.customParams, connectResponse);
            if (daemon != null) {
                // true interrupts a poll that is running at that moment.
                daemon.cancel(true);
            }
        }
        if (!fromUser && vpnStateListener != null) {
            vpnStateListener.vpnStateChanged(VpnState.IDLE);
        }
        cancellationTokenSource.cancel();
        cancellationTokenSource = new CancellationTokenSource();
        // From here on, any start or stop on this session notifies nobody.
        vpnStateListener = null;
    }

    /**
     * The no-argument form counts as a user stop, so no IDLE is reported;
     * WireguardTransport.onStopVpn uses this form.
     */
    public void stop() {
        stop(true);
    }

    public void start() {
        LOGGER.info("Start wireguard session: %s, daemon: %s", this, daemon);
        // Because daemon is never reset, a second start, even after stop, returns here without
        // starting the binary again.
        if (daemon != null) {
            return;
        }

        // The initial delay equals the period, so with an interval of 5 seconds the poll runs at 5
        // s, 10 s, 15 s, and so on, passing transmitted then received bytes.
        daemon = executorService.scheduleAtFixedRate(() -> {
            TrafficStats trafficStats = binaryApi.getTraffic();
            trafficListener.onTrafficUpdate(trafficStats.getBytesTx(), trafficStats.getBytesRx());
        }, settings.trafficCalcIntervalSeconds, settings.trafficCalcIntervalSeconds, TimeUnit.SECONDS);
        // The session passes itself as the listener, so tunnel state changes from the binary
        // arrive at onStateChange.
        binaryApi.start(tunnelFileDescriptor, wireguardConfig, connectResponse.getSessionId(), this);
        // Reports zero counts at once instead of waiting one interval for the first poll.
        trafficListener.onTrafficUpdate(0, 0);

        if (vpnStateListener != null) {
            // CONNECTED is reported as soon as the binary start call returns, without waiting for
            // onStateChange.
            vpnStateListener.vpnStateChanged(VpnState.CONNECTED);
        }
    }

    @Override
    public void onStateChange(@NonNull Tunnel.State newState) {
        LOGGER.info("onStateChange %s", newState);
    }

    @NonNull
    @Override
    public String toString() {
        // This text is what the log lines in start and stop show.
        return String.format("WireguardSession(sessionId = %s)", connectResponse.getSessionId());
    }

    @NonNull
    final String getVersion() {
        return binaryApi.getVersion();
    }

}
