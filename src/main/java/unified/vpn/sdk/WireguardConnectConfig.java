/*
 * Immutable description of one connection as the controller returns it: session id, server
 * endpoint and key, tunnel address, DNS list, keepalive and ping periods, and a domain name. It
 * implements Parcelable so it can travel inside a Bundle between processes. writeToParcel and the
 * Parcel constructor must handle the nine fields in the same order and with matching types.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller's answer to connect; it crosses processes inside a Bundle.
 */
public class WireguardConnectConfig implements Parcelable {

    /**
     * Parcelable looks this object up by the name CREATOR; newArray only sizes an array of the
     * type.
     */
    public static final Creator<WireguardConnectConfig> CREATOR = new Creator<WireguardConnectConfig>() {
        @Override
        public WireguardConnectConfig createFromParcel(@NonNull Parcel in) {
            return new WireguardConnectConfig(in);
        }

        @Override
        public WireguardConnectConfig[] newArray(int size) {
            return new WireguardConnectConfig[size];
        }
    };

    @NonNull
    private final String sessionId;
    @NonNull
    private final String connectAddress;
    private final int connectPort;
    @NonNull
    private final String serverPublicKey;
    @NonNull
    private final String internalIp;
    @NonNull
    private final List<String> dnsServers;
    private final int keepAliveSeconds;
    private final int pingIntervalSeconds;
    @NonNull
    private final String extraDomain;

    public WireguardConnectConfig(@NonNull String sessionId,
                                  @NonNull String connectAddress,
                                  int connectPort,
                                  @NonNull String serverPublicKey,
                                  @NonNull String internalIp,
                                  @NonNull List<String> dnsServers,
                                  int keepAliveSeconds,
                                  int pingIntervalSeconds,
                                  @NonNull String extraDomain) {
        this.sessionId = sessionId;
        this.connectAddress = connectAddress;
        this.connectPort = connectPort;
        this.serverPublicKey = serverPublicKey;
        this.internalIp = internalIp;
        // Copied so that changes the caller makes to its own list after construction do not show
        // up in this config.
        this.dnsServers = new ArrayList<>(dnsServers);
        this.keepAliveSeconds = keepAliveSeconds;
        this.pingIntervalSeconds = pingIntervalSeconds;
        this.extraDomain = extraDomain;
    }

    private WireguardConnectConfig(@NonNull Parcel in) {
        // Java evaluates arguments left to right, so the reads run in exactly the order
        // writeToParcel wrote them. Moving a field in one place and not the other shifts every
        // later value.
        this(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.createStringArrayList(), in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(connectAddress);
        dest.writeInt(connectPort);
        dest.writeString(serverPublicKey);
        dest.writeString(internalIp);
        // Pairs with createStringArrayList in the reading constructor.
        dest.writeStringList(dnsServers);
        dest.writeInt(keepAliveSeconds);
        dest.writeInt(pingIntervalSeconds);
        dest.writeString(extraDomain);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so there are no special contents to flag.
        return 0;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getConnectAddress() {
        return connectAddress;
    }

    public int getConnectPort() {
        return connectPort;
    }

    @NonNull
    public String getServerPublicKey() {
        return serverPublicKey;
    }

    @NonNull
    public String getInternalIp() {
        return internalIp;
    }

    @NonNull
    public List<String> getDnsServers() {
        // Returns the copy held here, not the list that was passed to the constructor.
        return dnsServers;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    /**
     * In seconds; WireguardAlarmManagerPingJobFactory turns it into the gap between alarms, e.g.
     * 30 gives 30000 ms.
     */
    public int getPingIntervalSeconds() {
        return pingIntervalSeconds;
    }

    @NonNull
    public String getExtraDomain() {
        return extraDomain;
    }

    @NonNull
    @Override
    public String toString() {
        return "WireguardConnectConfig{sessionId='" + sessionId + "', connectAddress='" + connectAddress
                + "', connectPort=" + connectPort + ", serverPublicKey='" + serverPublicKey
                + "', internalIp='" + internalIp + "', dnsServers=" + dnsServers
                + ", keepAliveSeconds=" + keepAliveSeconds + ", pingIntervalSeconds=" + pingIntervalSeconds
                + ", extraDomain='" + extraDomain + "'}";
    }
}
