// Stand-in for the VPN SDK core's traffic listener.
package unified.vpn.sdk;

public interface TrafficListener {
    void onTrafficUpdate(long tx, long rx);
}
