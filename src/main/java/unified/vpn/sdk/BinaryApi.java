/*
 * Runs one WireGuard tunnel through the native GoBackend and reads its live state back. start
 * turns the tunnel on with a tun file descriptor and a userspace config, keeps the returned handle
 * in currentTunnel and hands the tunnel's UDP sockets to the protector. stop turns it off and
 * clears the handle; the handshake and traffic getters ask the backend for the config text and
 * parse its key=value lines. A log listener, shared with the poller threads through volatile
 * fields, stamps the last keepalive and counts failed handshakes from the backend's messages.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

class BinaryApi {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardBinaryApi");

    @NonNull
    private final GoBackend backend;

    @NonNull
    private final SocketProtector socketProtector;

    @Nullable
    private TunnelInfo currentTunnel;

    /**
     * Written by the backend log listener and by start, read by getLastKeepAlive from other
     * threads, so it is volatile; it holds System.currentTimeMillis values.
     */
    private volatile long lastKeepAlive;
    /**
     * Counts "Handshake did not complete" messages since the last handshake response or
     * initiation; any such message resets it to 0.
     */
    private volatile int handshakeErrors;

    BinaryApi(@NonNull Context context, @NonNull SocketProtector socketProtector) {
        backend = new GoBackend(context);
        this.socketProtector = socketProtector;
        // Messages are matched by substring, so the three checks depend on the exact wording the
        // backend logs. A keepalive only updates the timestamp and never touches the error
        // counter.
        backend.addLogListener((level, message) -> {
            LOGGER.verbose(message);
            if (message.contains("Receiving keepalive packet")){
                lastKeepAlive = System.currentTimeMillis();
            } else if (message.contains("Handshake did not complete after")){
                handshakeErrors++;
            } else if (message.contains("Received handshake response") || message.contains("Received handshake initiation")){
                handshakeErrors = 0;
            }
        });
    }

    public int getHandshakeErrors() {
        return handshakeErrors;
    }

    /**
     * Returns true only when a tunnel was running, so a second call in a row returns false and
     * makes no native call.
     */
    boolean stop() {
        boolean wasActive = false;
        if (currentTunnel != null) {
            // Call the native disconnect function
            GoBackend.wgTurnOff(currentTunnel.handle);
            LOGGER.info("native wgTurnOff is called");
            // Clearing the handle makes the getters below return zero values until the next start.
            currentTunnel = null;
            wasActive = true;
        }
        return wasActive;
    }

    long getLastKeepAlive() {
        return lastKeepAlive;
    }

    /**
     * Returns the peer's last handshake in milliseconds, or 0 when there is no tunnel, no config
     * text or an unparsable value. If several lines match, the last one wins. For
     * "last_handshake_time_sec=1234" the result is 1234 * 1000 = 1234000.
     */
    long getLastHandshake() {
        long lastHandshake = 0;
        if (currentTunnel != null) {
            final String config = GoBackend.wgGetConfig(currentTunnel.handle);
            if (config != null) {
                for (String line : config.split("\\n")) {
                    if (line.startsWith("last_handshake_time_sec=")) {
                        try {
                            // 24 is the length of the "last_handshake_time_sec=" prefix, so only
                            // the number is parsed.
                            lastHandshake = Long.parseLong(line.substring(24));
                        } catch (NumberFormatException e) {
                            lastHandshake = 0;
                        }
                    }
                }
            }
        }
        return lastHandshake * 1000;
    }

    @NonNull
    TrafficStats getTraffic() {
        // rx and tx are summed over every matching line, one per peer, so several peers give the
        // combined totals. Malformed lines are logged and skipped, and 0 is returned without a
        // tunnel.
        long rx = 0;
        long tx = 0;
        if (currentTunnel != null) {
            final String config = GoBackend.wgGetConfig(currentTunnel.handle);
            if (config != null) {
                for (String line : config.split("\\n")) {
                    if (line.startsWith("rx_bytes=")) {
                        try {
                            // 9 is the length of both "rx_bytes=" and "tx_bytes=".
                            rx += Long.parseLong(line.substring(9));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (line.startsWith("tx_bytes=")) {
                        try {
                            tx += Long.parseLong(line.substring(9));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The TrafficStats constructor takes tx first, then rx.
        return new TrafficStats(tx, rx);
    }

    /**
     * Turns the native tunnel on and stores its handle before the socket lookups below, which need
     * that handle.
     */
    void start(
            @NonNull ParcelFileDescriptor fileDescriptor,
            @NonNull Config config,
            @NonNull String tunnelName,
            @NonNull TunnelStateListener listener
    ) {

        currentTunnel = new TunnelInfo(
                GoBackend.wgTurnOn(tunnelName, fileDescriptor.getFd(), config.toWgUserspaceString()),
                listener,
                tunnelName
        );

        // The IPv4 and IPv6 sockets are looked up by the handle from wgTurnOn, so these calls must
        // follow the assignment above.
        socketProtector.protect(GoBackend.wgGetSocketV4(currentTunnel.handle));
        socketProtector.protect(GoBackend.wgGetSocketV6(currentTunnel.handle));

        // Resets the keepalive stamp so a new tunnel does not inherit an old or zero value.
        lastKeepAlive = System.currentTimeMillis();
    }

    interface TunnelStateListener {

        void onStateChange(@NonNull Tunnel.State state);
    }

    /**
     * Ties a native handle to its tunnel name and state listener. onStateChange logs each state
     * and passes it on unchanged.
     */
    private static class TunnelInfo implements Tunnel {
        /**
         * Handle from wgTurnOn; every native call on this tunnel uses it.
         */
        final int handle;

        @NonNull
        final TunnelStateListener stateListener;

        @NonNull
        private final String tunnelName;

        private TunnelInfo(int handle, @NonNull TunnelStateListener stateListener, @NonNull String tunnelName) {
            this.handle = handle;
            this.stateListener = stateListener;
            this.tunnelName = tunnelName;
        }

        @NonNull
        @Override
        public String getName() {
            return tunnelName;
        }

        @Override
        public void onStateChange(@NonNull State newState) {
            LOGGER.info("onStateChange %s", newState);
            stateListener.onStateChange(newState);
        }
    }

    @NonNull
    String getVersion() {
        // The version string comes straight from the GoBackend instance created in the
        // constructor.
        return backend.getVersion();
    }
}
