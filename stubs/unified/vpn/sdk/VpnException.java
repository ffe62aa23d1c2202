// Stand-in for the VPN SDK core's base exception.
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class VpnException extends Exception {
    public VpnException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
