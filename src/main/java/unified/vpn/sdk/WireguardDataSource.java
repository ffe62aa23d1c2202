/*
 * Asynchronous contract for the controller calls of one connection, each returning a Bolts Task:
 * connect with a key pair yields the WireguardConnectConfig, and update and disconnect take that
 * config back. WireguardApiFactory provides an implementation.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.wireguard.crypto.KeyPair;

import bolts.Task;

public interface WireguardDataSource {

    @NonNull
    Task<WireguardConnectConfig> connect(@NonNull String config, @NonNull Bundle customParams, @NonNull KeyPair keyPair);

    @NonNull
    Task<Void> update(@NonNull String config, @NonNull Bundle customParams, @NonNull WireguardConnectConfig connectConfig);

    @NonNull
    Task<Void> disconnect(@NonNull String config, @NonNull Bundle customParams, @NonNull WireguardConnectConfig connectConfig);
}
