// Stand-in for the VPN SDK core's socket protector (VpnService.protect in the host).
package unified.vpn.sdk;

public interface SocketProtector {
    boolean protect(int fd);
}
