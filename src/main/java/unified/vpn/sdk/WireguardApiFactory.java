/*
 * Builds the WireguardDataSource used outside the main process. Each of its calls packs its
 * arguments into a Bundle and sends it through ContentResolver.call to the main-process provider
 * on a Bolts background thread. The reply Bundle carries a result code, and an error reply is
 * turned back into the exception it holds, so the Task fails with it. The public key made at
 * connect is kept in the data source and sent again with update and disconnect.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.crypto.KeyPair;

import bolts.Task;

import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.*;

/**
 * Makes the data source that reaches WireguardApi in the main process through
 * WireguardDataMainProcessContentProvider.
 */
class WireguardApiFactory {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardApiFactory");

    @NonNull
    private final Context context;

    WireguardApiFactory(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    WireguardDataSource create() {
        return new WireguardDataSource() {
            // Sent by connect, and again by the update and disconnect of that connection.
            @NonNull
            private String publicKey = "";

            @NonNull
            @Override
            public Task<WireguardConnectConfig> connect(@NonNull String config, @NonNull Bundle customParams, @NonNull KeyPair keyPair) {
                // Stored before the call so that later update and disconnect calls on this data
                // source send the same key.
                publicKey = keyPair.getPublicKey().toBase64();
                // Connect has no config yet, so no session id is sent. On success the reply's
                // EXTRA_RESPONSE is read as the WireguardConnectConfig.
                return call(METHOD_WIREGUARD_CONNECT, config, customParams, publicKey, null)
                        .onSuccess(task -> task.getResult().<WireguardConnectConfig>getParcelable(EXTRA_RESPONSE));
            }

            @NonNull
            @Override
            public Task<Void> update(@NonNull String config, @NonNull Bundle customParams, @NonNull WireguardConnectConfig connectConfig) {
                return call(METHOD_WIREGUARD_UPDATE, config, customParams, publicKey, connectConfig).makeVoid();
            }

            @NonNull
            @Override
            public Task<Void> disconnect(@NonNull String config, @NonNull Bundle customParams, @NonNull WireguardConnectConfig connectConfig) {
                return call(METHOD_WIREGUARD_DISCONNECT, config, customParams, publicKey, connectConfig).makeVoid();
            }
        };
    }

    @NonNull
    private Task<Bundle> call(@NonNull String method,
                              @NonNull String config,
                              @NonNull Bundle customParams,
                              @NonNull String publicKey,
                              @Nullable WireguardConnectConfig connectConfig) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CONFIG, config);
        extras.putBundle(EXTRA_CUSTOM_PARAMS, customParams);
        extras.putString(EXTRA_PUBLIC_KEY, publicKey);
        // Only update and disconnect have a config, and only they add its session id and an empty
        // return-params Bundle.
        if (connectConfig != null) {
            extras.putString(EXTRA_SESSION_ID, connectConfig.getSessionId());
            extras.putBundle(EXTRA_RETURN_PARAMS, new Bundle());
        }
        return Task.callInBackground(() -> {
            LOGGER.verbose("call %s", method);
            Bundle result = context.getContentResolver().call(getContentProviderUri(context), method, null, extras);
            if (result == null || !result.containsKey(EXTRA_RESULT_CODE)) {
                throw new IllegalStateException(String.format("wireguard api call %s gave no result", method));
            }
            // A Bundle from the binder needs this class loader before the WireguardConnectConfig
            // or the exception inside it can be unparcelled.
            result.setClassLoader(WireguardConnectConfig.class.getClassLoader());
            if (result.getInt(EXTRA_RESULT_CODE) == RESULT_CODE_ERROR) {
                // The serialized exception is rethrown, so a controller's
                // WireguardTransportException reaches the caller with its code, as disconnected:-7
                // in the transport test shows.
                throw (Exception) result.getSerializable(EXTRA_EXCEPTION);
            }
            return result;
        });
    }
}
