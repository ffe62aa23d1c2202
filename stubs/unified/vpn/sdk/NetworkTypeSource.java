// Stand-in for the VPN SDK core's NetworkTypeSource, which the transport only receives.
package unified.vpn.sdk;

public interface NetworkTypeSource {
}
