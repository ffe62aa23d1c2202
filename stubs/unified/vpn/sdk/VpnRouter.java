// Stand-in for the VPN SDK core's VpnRouter, which the transport only receives.
package unified.vpn.sdk;

public interface VpnRouter {
}
