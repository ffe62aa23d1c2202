/*
 * End-to-end tests of the Wireguard transport, with a TestHost as both the controller and the SDK
 * side. They check that a connect turns the controller's answer into backend settings, tun params,
 * protected sockets and connection status. A failing connect must report its code, and traffic
 * must follow the backend counters. Pings must reach the controller, and a ping error must end the
 * connection. Stop must shut down the backend and the alarm, and also a connect that is still
 * waiting for its answer.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WireguardTransportTest {

    /**
     * Connects and gives the public key that was sent to the controller.
     */
    private String connect(TestHost host) throws Exception {
        host.transport.onStartVpn(host.credentials(1));
        // The key comes from the controller's connect:<key> event, so it can be compared with
        // later ping and disconnect events.
        String publicKey = host.await("connect:").substring("connect:".length());
        host.await("connected");
        return publicKey;
    }

    @Test
    public void connectBuildsTunnelFromControllerAnswer() throws Exception {
        TestHost host = new TestHost();
        assertEquals("1.0.0", host.transport.version());
        String publicKey = connect(host);

        int handle = GoBackend.handleOf(host.sessionId);
        String settings = GoBackend.wgGetConfig(handle);
        // The backend settings hold the server key in hex, while the controller gave it in Base64.
        assertTrue(settings.contains("public_key=" + Key.fromBase64(host.serverPublicKey).toHex()));
        assertTrue(settings.contains("endpoint=127.0.0.1:51820\n"));
        assertTrue(settings.contains("allowed_ip=0.0.0.0/0\n"));
        // Exactly the backend's IPv4 socket and then its IPv6 socket are protected, in that order.
        assertEquals(Arrays.asList(GoBackend.wgGetSocketV4(handle), GoBackend.wgGetSocketV6(handle)), host.protectedFds);
        assertEquals(1420, host.tunParams.mtu);
        assertEquals(Arrays.asList("1.1.1.1", "8.8.8.8"), host.tunParams.dnsServers);
        assertEquals(Collections.singletonList("0.0.0.0/0"), host.tunParams.routes);
        assertEquals(Collections.singletonList("10.8.0.2/32"), host.tunParams.addresses);

        ConnectionStatus status = host.transport.getConnectionStatus();
        assertEquals(host.sessionId, status.sessionId);
        assertEquals("wireguard", status.protocol);
        // The success info pairs the config's extra domain with its connect address.
        assertEquals("localhost", status.successInfo.get(0).domain);
        assertEquals(Collections.singletonList("127.0.0.1"), status.successInfo.get(0).ips);
        assertTrue(status.failInfo.isEmpty());
        assertEquals(new GoBackend(host.context).getVersion(), status.protocolVersion);

        String wgQuick = host.transport.performBundleOperation(1, new Bundle()).getString("extra:last:config");
        assertTrue(wgQuick.contains("[Interface]\nAddress = 10.8.0.2/32\nDNS = 1.1.1.1, 8.8.8.8\n"));
        assertTrue(wgQuick.contains("[Peer]\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"));
        assertTrue(wgQuick.contains("PublicKey = " + host.serverPublicKey));
        // The private key is taken from the wg-quick text and must appear in no log line.
        String privateKey = wgQuick.split("PrivateKey = ")[1].split("\n")[0];
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg.contains(privateKey));
        }

        // A settings update with 5 s polling leaves the last tunnel config text unchanged.
        host.transport.onUpdateConfig(host.credentials(5));
        assertEquals(wgQuick, host.transport.performBundleOperation(1, new Bundle()).getString("extra:last:config"));
        host.transport.onStopVpn();
    }

    @Test
    public void connectFailureDisconnectsWithCode() throws Exception {
        TestHost refused = new TestHost();
        // The controller's error code passes through the provider and reaches the listener
        // unchanged.
        refused.failure = new WireguardTransportException(-7, null);
        refused.transport.onStartVpn(refused.credentials(1));
        assertEquals("disconnected:-7", refused.await("disconnected:"));

        TestHost badKey = new TestHost();
        // With this server key the connect ends with code -100, and no backend tunnel is left for
        // the session.
        badKey.serverPublicKey = "bm90IGEga2V5";
        badKey.transport.onStartVpn(badKey.credentials(1));
        assertEquals("disconnected:-100", badKey.await("disconnected:"));
        assertEquals(-1, GoBackend.handleOf(badKey.sessionId));
    }

    @Test
    public void trafficFollowsBackendCounters() throws Exception {
        TestHost host = new TestHost();
        host.transport.onStartVpn(host.credentials(1));
        // The first report is 0/0 and must come before connected, because await drops the events
        // it skips.
        assertEquals("traffic:0/0", host.await("traffic:"));
        host.await("connected");
        GoBackend.receive(GoBackend.handleOf(host.sessionId), 300, 200, 0);
        // The backend is fed 300 bytes in and 200 out; the traffic:2 prefix skips the repeated 0/0
        // reports from one-second polling.
        assertEquals("traffic:200/300", host.await("traffic:2"));
        host.transport.onStopVpn();
    }

    @Test
    public void pingReachesControllerAndTransportErrorEndsConnection() throws Exception {
        TestHost host = new TestHost();
        String publicKey = connect(host);
        // The first ping carries the session id and the same key that connect sent.
        host.fireNextAlarm();
        assertEquals("ping:" + host.sessionId + ":" + publicKey, host.await("ping:"));

        host.failure = new WireguardTransportException(-5, null);
        // This second alarm was armed after the first ping finished. This time the controller
        // fails, and the connection ends with the controller's code.
        host.fireNextAlarm();
        assertEquals("disconnected:-5", host.await("disconnected:"));
        // After the failure the endpoint appears in the status's fail info.
        assertEquals("127.0.0.1", host.transport.getConnectionStatus().failInfo.get(0).ips.get(0));
        // Cleared so that the disconnect sent during stop is not refused.
        host.failure = null;
        host.transport.onStopVpn();

        TestHost longInterval = new TestHost();
        // Fifteen minutes is 900 s, and the provider picks the alarm-based factory for such a
        // config.
        longInterval.pingIntervalSeconds = (int) TimeUnit.MINUTES.toSeconds(15);
        assertTrue(new WireguardPingJobFactoryProvider().getFactory(longInterval.connectConfig())
                instanceof WireguardAlarmManagerPingJobFactory);
    }

    @Test
    public void stopTurnsEverythingOff() throws Exception {
        TestHost host = new TestHost();
        String publicKey = connect(host);
        host.transport.onStopVpn();
        assertEquals("disconnect:" + host.sessionId + ":" + publicKey, host.await("disconnect:"));
        assertEquals(-1, GoBackend.handleOf(host.sessionId));
        AlarmManager alarmManager = (AlarmManager) host.context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // No traffic update and no disconnect error follow.
        assertNull(host.events.poll(1500, TimeUnit.MILLISECONDS));

        TestHost pending = new TestHost();
        pending.connectGate = new CountDownLatch(1);
        // Start and stop both run while the controller holds its connect answer behind the gate.
        pending.transport.onStartVpn(pending.credentials(1));
        pending.transport.onStopVpn();
        pending.connectGate.countDown();
        // The connect call still reaches the controller once the gate opens.
        pending.await("connect:");
        // The controller's late answer starts no tunnel.
        assertNull(pending.events.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals(-1, GoBackend.handleOf(pending.sessionId));
    }
}
