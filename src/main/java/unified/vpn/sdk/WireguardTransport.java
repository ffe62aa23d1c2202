/*
 * Connects the VPN over WireGuard. onStartVpn makes a fresh key pair and asks the controller data
 * source for a connect config; on the async result it starts a ping job, builds the WireGuard
 * config and tunnel, and creates and starts a WireguardSession. Session state comes back through a
 * listener built per connection, which records the last working or failed endpoint and calls
 * notifyConnected or notifyDisconnected. The volatile pendingPair ties each result to the start
 * that made it, and onStopVpn clears it before stopping the current session, so a late result is
 * dropped.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anchorfree.toolkit.utils.ObjectHelper;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class WireguardTransport extends VpnTransport {


    /**
     * Passed to WireguardSettings for the settings used when the custom params carry none.
     */
    static final int DEFAULT_PING_GAP = 10;
    static final int DEFAULT_LONG_PING_MINUTES = 15;

    @NonNull
    public static final String TRANSPORT_ID = "wireguard";

    /**
     * This property is used by Apps to write wireguardSettings to transport
     */
    public static final String KEY_WIREGUARD_SETTINGS = "wireguard:settings";
    @NonNull
    final static Logger LOGGER = Logger.create("WireguardTransport");

    private final WireguardPingJobFactoryProvider pingJobFactoryProvider;

    @NonNull
    private final WireguardDataSource api;
    @NonNull
    private final WireguardSessionFactory sessionFactory;
    /**
     * successInfo and failInfo each hold at most one entry, the endpoint of the latest connect or
     * failure, and both go into the connection status.
     */
    @NonNull
    private final List<IpsInfo> successInfo = new ArrayList<>();
    @NonNull
    private final List<IpsInfo> failInfo = new ArrayList<>();
    @NonNull
    private final WireguardConfigFactory configFactory;
    @NonNull
    private final Context context;
    /**
     * Replaced on each start whose custom params carry settings; otherwise the previous value
     * stays.
     */
    private WireguardSettings wireguardSettings = new WireguardSettings(DEFAULT_PING_GAP);
    @Nullable
    private WireguardSession session;
    /**
     * A random id until the first connect answer replaces it with the controller's session id.
     */
    @NonNull
    private String sessionId = UUID.randomUUID().toString();
    /**
     * The wg-quick text of the last built config, empty until one is built; bundle operation 1
     * returns it.
     */
    @NonNull
    String lastConfig = "";
    /**
     * The key pair of the start in progress; volatile because the connect continuation reads it on
     * whatever thread completes the controller call.
     */
    @Nullable
    private volatile KeyPair pendingPair;

    public WireguardTransport(@NonNull Context context,
                              @NonNull WireguardDataSource api,
                              @NonNull WireguardSessionFactory sessionFactory,
                              @NonNull WireguardConfigFactory configFactory,
                              @NonNull WireguardPingJobFactoryProvider pingJobFactoryProvider,
                              @NonNull VpnTunFactory vpnTunFactory,
                              @NonNull TransportErrorCollector transportErrorCollector) {
        super(vpnTunFactory, transportErrorCollector);
        this.context = context;
        this.api = api;
        this.sessionFactory = sessionFactory;
        this.configFactory = configFactory;
        this.pingJobFactoryProvider = pingJobFactoryProvider;
    }


    /**
     * The api goes into a static field of WireguardDataMainProcessContentProvider, so it is shared
     * by the whole process and a later call replaces the earlier one.
     */
    public static void initialize(@NonNull WireguardApi wireguardApi) {
        WireguardDataMainProcessContentProvider.wireguardApi = wireguardApi;
    }

    /**
     * Helper method to build Wireguard settings bundle
     *
     * @param wireguardSettings wireguardSettings for wireguard transport
     * @return Bundle holding the settings
     */
    @NonNull
    public static Bundle buildWireguardParams(@NonNull WireguardSettings wireguardSettings) {
        // The key matches the one initCustomParams reads from the credentials' custom params.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WIREGUARD_SETTINGS, wireguardSettings);
        return bundle;
    }

    /**
     * Connects asynchronously; unless a stop comes before the controller answers, every failure,
     * including a missing result, is reported through notifyDisconnected and then rethrown as a
     * WireguardTransportException.
     */
    protected void onStartVpn(@NonNull final VpnServiceCredentials credentials) {

        // The settings must be read first, because the session created below takes the
        // wireguardSettings field.
        initCustomParams(credentials);


        LOGGER.info("start vpn, settings = " + wireguardSettings);


        // A new pair for each start; the identity check in the continuation compares against this
        // exact object.
        KeyPair pair = new KeyPair();
        pendingPair = pair;
        api.connect(credentials.config, credentials.customParams, pair)
                .continueWith(res -> {
                    // A stop that came while the controller had not answered ends this connect.
                    if (pendingPair != pair) {
                        return null;
                    }
                    // Both start as null so that the catch block releases only what was created
                    // before the failure.
                    Job pingJob = null;
                    ParcelFileDescriptor fileDescriptor = null;
                    try {
                        if (res.isFaulted()) {
                            // A fault from the controller is rethrown so it takes the same cleanup
                            // and reporting path as local errors.
                            throw res.getError();
                        }
                        WireguardConnectConfig connectResponse =
                                ObjectHelper.requireNonNull(res.getResult());
                        // The status reports the controller's id from here on, even if a later
                        // step fails.
                        sessionId = connectResponse.getSessionId();
                        VpnStateListener vpnStateListener = buildVpnStateListener(connectResponse);
                        pingJob = pingJobFactoryProvider.getFactory(connectResponse)
                                .startPingJob(context, api, credentials, connectResponse, vpnStateListener);
                        // Built with the same pair that was passed to connect.
                        Config wireguardConfig = configFactory.buildWireguardConfig(connectResponse, pair);
                        LOGGER.verbose("wireguard library config is built");
                        // Saved before the tunnel is established, so it stays readable even if
                        // later steps fail.
                        lastConfig = wireguardConfig.toWgQuickString();
                        VpnTunParams vpnTunParams = configFactory.buildVpnParams(credentials, wireguardConfig, vpnTunFactory);
                        fileDescriptor = vpnTunFactory.establish(vpnTunParams);
                        // Traffic counts from the session are forwarded to notifyTrafficUpdated.
                        session =
                                sessionFactory.create(connectResponse,
                                        wireguardConfig,
                                        credentials,
                                        wireguardSettings,
                                        pingJob,
                                        fileDescriptor,
                                        vpnStateListener,
                                        WireguardTransport.this::notifyTrafficUpdated);
                        session.start();
                    } catch (Throwable ex) {
                        LOGGER.error(ex, "wireguard connect error is thrown");
                        // Cleanup undoes only what this attempt started: the ping job and the
                        // tunnel descriptor.
                        if (pingJob != null) {
                            pingJob.cancel();
                        }
                        if (fileDescriptor != null) {
                            fileDescriptor.close();
                        }
                        final WireguardTransportException throwable;
                        // A transport exception passes through unchanged; anything else is wrapped
                        // with code -100, while the state listener uses -101.
                        if (ex instanceof WireguardTransportException) {
                            throwable = (WireguardTransportException) ex;
                        } else {
                            throwable = new WireguardTransportException(
                                    -100,
                                    ex
                            );
                        }
                        notifyDisconnected(throwable);
                        // Rethrowing faults the task returned by continueWith, which is not kept
                        // here.
                        throw throwable;
                    }
                    return null;
                });

    }

    /**
     * The class loader must be set before reading, or the Bundle cannot unmarshal the Parcelable
     * WireguardSettings; without the key, the earlier settings stay.
     */
    private void initCustomParams(@NonNull final VpnServiceCredentials credentials) {
        Bundle customParams = credentials.customParams;
        customParams.setClassLoader(WireguardSettings.class.getClassLoader());
        if (customParams.containsKey(KEY_WIREGUARD_SETTINGS)) {
            wireguardSettings = customParams.getParcelable(KEY_WIREGUARD_SETTINGS);
        }
    }

    /**
     * Built per connection so the endpoint it records is the one this connection used; states
     * other than CONNECTED and IDLE are ignored.
     */
    private VpnStateListener buildVpnStateListener(WireguardConnectConfig connectConfig) {
        return new VpnStateListener() {
            @Override
            public void vpnStateChanged(@NonNull VpnState vpnState) {
                if (vpnState == VpnState.CONNECTED) {
                    addConnectedInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                    notifyConnected();
                } else if (vpnState == VpnState.IDLE) {
                    addFailInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                    // IDLE carries no cause, so the exception is created with a null cause.
                    notifyDisconnected(new WireguardTransportException(
                            -101,
                            null)
                    );
                }
            }

            @Override
            public void vpnError(@NonNull VpnException e) {
                addFailInfo(connectConfig.getExtraDomain(), connectConfig.getConnectAddress());
                // A transport exception passes through as is; any other VpnException is wrapped
                // with code -101.
                if (e instanceof WireguardTransportException) {
                    WireguardTransport.this.notifyDisconnected((WireguardTransportException) e);
                } else {
                    WireguardTransport.this.notifyDisconnected(
                            new WireguardTransportException(
                                    -101,
                                    e)
                    );
                }
            }
        };
    }


    /**
     * Clearing first keeps only the latest endpoint; addConnectedInfo does the same for successes.
     */
    private void addFailInfo(@NonNull String extraDomain, @NonNull String connectAddress) {
        failInfo.clear();
        failInfo.add(new IpsInfo(extraDomain, Collections.singletonList(connectAddress)));
    }

    private void addConnectedInfo(@NonNull String extraDomain, @NonNull String connectAddress) {
        successInfo.clear();
        successInfo.add(new IpsInfo(extraDomain, Collections.singletonList(connectAddress)));
    }


    /**
     * Only a warning: a new config takes effect only after a reconnect.
     */
    protected void onUpdateConfig(@NonNull VpnServiceCredentials credentials) {
        LOGGER.warning("it is not possible to update a wireguard config, vpn should be reconnected");
    }

    /**
     * pendingPair is cleared first, so a connect still waiting on the controller returns without
     * creating a session.
     */
    protected void onStopVpn() {
        LOGGER.info("stop vpn, session = " + session);
        pendingPair = null;
        if (session != null) {
            // The no-argument stop counts as a user stop, so the session reports no IDLE; clearing
            // the field makes version fall back to the fixed string.
            session.stop();
            session = null;
        }
    }

    @NonNull
    protected ConnectionStatus getConnectionStatus() {
        // Built fresh on each call from the current lists, session id and version.
        return new WireguardConnectionStatus(successInfo,
                failInfo,
                getTransportName(),
                sessionId,
                version()
        );
    }

    @NonNull
    protected String getTransportName() {
        return TRANSPORT_ID;
    }

    @NonNull
    protected String version() {
        if (session != null) {
            return session.getVersion();
        }
        // The version returned when no session exists.
        return "1.0.0";
    }

    protected boolean isSupportsPersistTun() {
        return false;
    }

    @Override
    @NonNull
    protected Bundle performBundleOperation(int operation, @NonNull Bundle data) {
        // Operation 1 returns the last config under "extra:last:config"; any other code goes to
        // the base class.
        if (operation == 1) {
            Bundle ret = new Bundle();
            ret.putString("extra:last:config", lastConfig);
            return ret;
        }
        return super.performBundleOperation(operation, data);
    }

}
