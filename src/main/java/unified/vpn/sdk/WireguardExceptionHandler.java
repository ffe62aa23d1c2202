/*
 * Decides whether and how to reconnect after a VPN failure, for WireGuard only. Every exception
 * that is not a WireguardTransportException is refused, as is the transport code -102. Any other
 * transport error is left to the base class, whose limit comes from the constructor. An accepted
 * failure schedules a fresh VPN start two seconds later. CREATOR and the Parcel constructor let
 * the handler travel inside a Parcel, with the base class doing the reading.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public class WireguardExceptionHandler extends ReconnectExceptionHandler {

    /**
     * Rebuilds the handler from a Parcel through the Parcel constructor, which leaves the reading
     * to the base class.
     */
    public static final Parcelable.Creator<WireguardExceptionHandler> CREATOR = new Parcelable.Creator<WireguardExceptionHandler>() {
        @Override
        public WireguardExceptionHandler createFromParcel(@NonNull Parcel in) {
            return new WireguardExceptionHandler(in);
        }

        @Override
        public WireguardExceptionHandler[] newArray(int size) {
            return new WireguardExceptionHandler[size];
        }
    };

    /**
     * The attempt limit is only passed to the base class; this class never reads it.
     */
    public WireguardExceptionHandler(int reconnectionAttemptLimit) {
        super(reconnectionAttemptLimit);
    }

    public WireguardExceptionHandler(@NonNull Parcel in) {
        super(in);
    }

    @Override
    protected boolean canHandleException(
            @NonNull VpnStartArguments vpnStartArguments,
            @Nullable VpnServiceCredentials lastStartCredentials,
            @NonNull VpnException vpnException,
            @NonNull VpnState vpnState,
            int attemptNumber
    ) {
        if (vpnException instanceof WireguardTransportException) {
            // Code -102 is never retried, whatever the attempt number or state.
            if (((WireguardTransportException) vpnException).getCode() == -102) {
                return false;
            }
            // For any other transport code the base class decides, using the attempt number and
            // state.
            return super.canHandleException(vpnStartArguments, lastStartCredentials, vpnException, vpnState, attemptNumber);
        } else {
            return false;
        }
    }

    @Override
    protected void handleException(
            @NonNull VpnStartArguments vpnStartArguments,
            @Nullable VpnServiceCredentials vpnServiceCredentials,
            @NonNull VpnException vpnException,
            int attemptNumber
    ) {
        // Restarts with the same start arguments after TimeUnit.SECONDS.toMillis(2) = 2000 ms,
        // tagged "a_error". The credentials and attempt number are not used.
        getReconnectManager().scheduleVpnStart(vpnStartArguments, TimeUnit.SECONDS.toMillis(2), "a_error");
    }
}
