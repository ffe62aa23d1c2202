/*
 * VpnException that carries an int error code and shows it in its message, e.g. code -7 gives the
 * message wireguard transport error -7.
 */
package unified.vpn.sdk;

import androidx.annotation.Nullable;

public class WireguardTransportException extends VpnException {

    private final int code;

    public WireguardTransportException(int code, @Nullable Throwable cause) {
        super("wireguard transport error " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
