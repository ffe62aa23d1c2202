/*
 * Contract for starting the repeated ping of a connected session; the caller later cancels the
 * returned Job, and WireguardAlarmManagerPingJobFactory implements this contract with alarms.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

public interface WireguardPingJobFactory {

    @NonNull
    Job startPingJob(@NonNull Context context,
                     @NonNull WireguardDataSource dataSource,
                     @NonNull VpnServiceCredentials credentials,
                     @NonNull WireguardConnectConfig connectConfig,
                     @NonNull VpnStateListener vpnStateListener);
}
