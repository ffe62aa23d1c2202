package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The controller API that the app implements and hands in with WireguardTransport.initialize;
 * a WireguardTransportException thrown here reaches the transport with its code.
 */
public interface WireguardApi {

    /**
     * The returned config's session id is sent back with every later ping and with disconnect.
     */
    @NonNull
    WireguardConnectConfig connect(@NonNull String config,
                                   @NonNull Bundle customParams,
                                   @NonNull String publicKey) throws Exception;

    /**
     * Runs on every ping. An exception thrown here ends the connection.
     */
    void pingConnectionStatus(@NonNull String config,
                              @NonNull Bundle customParams,
                              @NonNull Bundle returnParams,
                              @NonNull String publicKey,
                              @NonNull String sessionId) throws Exception;

    void disconnect(@NonNull String config,
                    @NonNull Bundle customParams,
                    @NonNull Bundle returnParams,
                    @NonNull String publicKey,
                    @NonNull String sessionId) throws Exception;
}
