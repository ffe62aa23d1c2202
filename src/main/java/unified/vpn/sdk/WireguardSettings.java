/*
 * Parcelable holder of one session setting, the traffic polling period in seconds, e.g. 1 in the
 * tests' credentials(1). TestHost hands it to WireguardTransport.buildWireguardParams to build
 * credentials.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class WireguardSettings implements Parcelable {

    public static final Creator<WireguardSettings> CREATOR = new Creator<WireguardSettings>() {
        @Override
        public WireguardSettings createFromParcel(@NonNull Parcel in) {
            // Reads back the one int that writeToParcel writes; any new field must be written and
            // read in the same order.
            return new WireguardSettings(in.readInt());
        }

        @Override
        public WireguardSettings[] newArray(int size) {
            return new WireguardSettings[size];
        }
    };

    /**
     * The period of the session's traffic polling.
     */
    final int trafficCalcIntervalSeconds;

    public WireguardSettings(int trafficCalcIntervalSeconds) {
        this.trafficCalcIntervalSeconds = trafficCalcIntervalSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(trafficCalcIntervalSeconds);
    }

    @NonNull
    @Override
    public String toString() {
        return "WireguardSettings{trafficCalcIntervalSeconds=" + trafficCalcIntervalSeconds + '}';
    }
}
