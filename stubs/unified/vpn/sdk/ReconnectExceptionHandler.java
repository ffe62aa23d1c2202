// Stand-in for the VPN SDK core's reconnect policy base: retries while the attempt number is
// under the limit; the limit travels in a Parcel.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ReconnectExceptionHandler implements Parcelable {
    protected final int reconnectionAttemptLimit;
    @Nullable
    private ReconnectManager reconnectManager;

    protected ReconnectExceptionHandler(int reconnectionAttemptLimit) {
        this.reconnectionAttemptLimit = reconnectionAttemptLimit;
    }

    protected ReconnectExceptionHandler(@NonNull Parcel in) {
        this(in.readInt());
    }

    public void attachReconnectManager(@NonNull ReconnectManager reconnectManager) {
        this.reconnectManager = reconnectManager;
    }

    @NonNull
    protected ReconnectManager getReconnectManager() {
        if (reconnectManager == null) {
            throw new IllegalStateException("reconnect manager is not attached");
        }
        return reconnectManager;
    }

    protected boolean canHandleException(@NonNull VpnStartArguments vpnStartArguments,
                                         @Nullable VpnServiceCredentials lastStartCredentials,
                                         @NonNull VpnException vpnException,
                                         @NonNull VpnState vpnState,
                                         int attemptNumber) {
        return attemptNumber < reconnectionAttemptLimit;
    }

    protected abstract void handleException(@NonNull VpnStartArguments vpnStartArguments,
                                            @Nullable VpnServiceCredentials vpnServiceCredentials,
                                            @NonNull VpnException vpnException,
                                            int attemptNumber);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(reconnectionAttemptLimit);
    }
}
