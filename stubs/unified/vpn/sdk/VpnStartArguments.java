// Stand-in for the VPN SDK core's arguments of a VPN start, handed back on a reconnect.
package unified.vpn.sdk;

public class VpnStartArguments {
}
