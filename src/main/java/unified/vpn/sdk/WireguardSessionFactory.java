/*
 * Holds the collaborators that every session shares, the binary api, a scheduled executor and the
 * data source. It combines them with the per-connection values given to create into a new
 * WireguardSession and does no other work.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.wireguard.config.Config;

import java.util.concurrent.ScheduledExecutorService;

class WireguardSessionFactory {

    @NonNull
    private final BinaryApi binaryApi;
    @NonNull
    private final ScheduledExecutorService executorService;
    @NonNull
    private final WireguardDataSource dataSource;

    WireguardSessionFactory(@NonNull BinaryApi binaryApi,
                            @NonNull ScheduledExecutorService executorService,
                            @NonNull WireguardDataSource dataSource) {
        this.binaryApi = binaryApi;
        this.executorService = executorService;
        this.dataSource = dataSource;
    }

    @NonNull
    WireguardSession create(@NonNull WireguardConnectConfig connectConfig,
                            @NonNull Config config,
                            @NonNull VpnServiceCredentials credentials,
                            @NonNull WireguardSettings settings,
                            @NonNull Job pingJob,
                            @Nullable ParcelFileDescriptor tunnelFileDescriptor,
                            @NonNull VpnStateListener vpnStateListener,
                            @NonNull TrafficListener trafficListener) {
        // The constructor takes settings before credentials, and the traffic listener before the
        // state listener, unlike create's parameter order. Their types differ, so a swap fails to
        // compile. The tunnel descriptor may be null and is passed on as is.
        return new WireguardSession(connectConfig, config, settings, credentials, dataSource, pingJob,
                binaryApi, executorService, tunnelFileDescriptor, trafficListener, vpnStateListener);
    }
}
