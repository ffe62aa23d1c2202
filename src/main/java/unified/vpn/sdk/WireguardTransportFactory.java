/*
 * Assembles a WireguardTransport. Each call creates its own BinaryApi, controller data source and
 * single-thread scheduled executor, and shares them between the session factory and the transport.
 * The executor has one thread, so tasks scheduled on it run one at a time.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WireguardTransportFactory implements TransportFactory {

    @NonNull
    public VpnTransport create(@NonNull Context context,
                               @NonNull SocketProtector socketProtector,
                               @NonNull VpnRouter vpnRouter,
                               @NonNull VpnRouter probeRouter,
                               @NonNull NetworkTypeSource networkTypeSource,
                               @NonNull VpnTunFactory vpnTunFactory,
                               @NonNull TransportErrorCollector transportErrorCollector) {

        WireguardApiFactory wireguardApiFactory = new WireguardApiFactory(context);

        // The socket protector goes to the binary.
        BinaryApi api = new BinaryApi(context, socketProtector);
        WireguardDataSource controllerApi = wireguardApiFactory.create();
        // A new executor is created on every create call and handed only to the session factory.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        WireguardSessionFactory sessionFactory =
                new WireguardSessionFactory(api, executorService, controllerApi);
        WireguardConfigFactory configFactory = new WireguardConfigFactory();
        WireguardPingJobFactoryProvider pingJobFactoryProvider = new WireguardPingJobFactoryProvider();
        return new WireguardTransport(context,
                controllerApi,
                sessionFactory,
                configFactory,
                pingJobFactoryProvider,
                vpnTunFactory,
                transportErrorCollector
                );
    }
}
