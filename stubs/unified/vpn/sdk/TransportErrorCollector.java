// Stand-in for the VPN SDK core's TransportErrorCollector, which the transport only receives.
package unified.vpn.sdk;

public interface TransportErrorCollector {
}
