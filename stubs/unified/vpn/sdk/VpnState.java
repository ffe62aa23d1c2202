// Stand-in for the VPN SDK core's VPN states.
package unified.vpn.sdk;

public enum VpnState {
    IDLE,
    CONNECTED
}
