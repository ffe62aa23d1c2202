// Stand-in for the VPN SDK core's endpoint record: a domain and its addresses.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.List;

public class IpsInfo {
    @NonNull
    public final String domain;
    @NonNull
    public final List<String> ips;

    public IpsInfo(@NonNull String domain, @NonNull List<String> ips) {
        this.domain = domain;
        this.ips = ips;
    }

    @NonNull
    @Override
    public String toString() {
        return domain + ips;
    }
}
