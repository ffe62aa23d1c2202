/*
 * Runs one session ping: execute asks wireguardDataSource.update to refresh the session from the
 * stored credentials and connect response. A continuation checks the outcome. A
 * WireguardTransportException is passed to the VPN state listener as an error, while other errors
 * are only logged. The onFinished callback then runs whether the ping failed or not, and any
 * failure is thrown again so the returned task is faulted.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.CancellationTokenSource;
import bolts.Task;

public class WireguardPingJob implements Job {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardPingJob");

    @NonNull
    private final CancellationTokenSource cancellationTokenSource;

    @NonNull
    private final VpnServiceCredentials credentials;

    @NonNull
    private final WireguardConnectConfig response;

    @NonNull
    private final VpnStateListener stateListener;

    @NonNull
    private final WireguardDataSource wireguardDataSource;
    /**
     * A no-op default, so the continuation can always call run even if setOnFinished was never
     * called.
     */
    private Runnable onFinished = () -> {
        // do nothing
    };

    WireguardPingJob(@NonNull VpnServiceCredentials credentials,
                     @NonNull WireguardConnectConfig response,
                     @NonNull WireguardDataSource wireguardDataSource,
                     @NonNull VpnStateListener stateListener) {
        this.cancellationTokenSource = new CancellationTokenSource();
        this.credentials = credentials;
        this.stateListener = stateListener;
        this.response = response;
        this.wireguardDataSource = wireguardDataSource;
    }

    /**
     * Must be set before execute so the ping's continuation sees the new callback.
     */
    public void setOnFinished(@NonNull Runnable onFinished) {
        this.onFinished = onFinished;
    }

    @NonNull
    private Task<Void> ping() {
        LOGGER.info("Start session ping %s", response.toString());
        return wireguardDataSource
                .update(credentials.config, credentials.customParams, response)
                .continueWith(t -> {
                    LOGGER.info("Got ping result %s cancelled: %s", t.getResult(), t.isCancelled());
                    Throwable e = t.getError();
                    if (t.isFaulted()) {
                        LOGGER.error(e, "Update error");
                        if (e instanceof WireguardTransportException) {
                            LOGGER.warning("wireguard transport exception is thrown on ping, stop connection");
                            if (!t.isCancelled()) {
                                // Only transport errors reach the state listener.
                                stateListener.vpnError((WireguardTransportException) e);
                            }
                        } else {
                            LOGGER.warning("unknown ping error, skip");
                        }
                    } else {
                        LOGGER.info("successful ping");
                    }
                    // Runs before the rethrow below, so the callback fires on success and on
                    // failure.
                    onFinished.run();

                    if (t.isFaulted()) {
                        LOGGER.warning("error detected");
                        // Wrapping the error keeps the returned task faulted, with the original
                        // error as the cause of this RuntimeException.
                        throw new RuntimeException(e);
                    }
                    return null;
                });
    }

    @NonNull
    @Override
    public Task<Void> execute() {
        return ping();
    }

    @Override
    public void cancel() {
        LOGGER.info("Stop pinger");
        // Cancels the job's own token source.
        cancellationTokenSource.cancel();
    }
}
