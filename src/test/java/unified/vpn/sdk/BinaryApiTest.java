/*
 * Checks that BinaryApi follows the backend. Log lines move its keepalive time and its handshake
 * error count. After start it reads the latest handshake time and the traffic totals from the
 * backend, and stop clears them.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryApiTest {

    private final TestHost host = new TestHost();
    private final BinaryApi api = new BinaryApi(host.context, host);

    @Test
    public void logLinesTrackKeepAliveAndHandshakeErrors() {
        assertEquals(0, api.getLastKeepAlive());
        // A keepalive line moves the last keepalive time away from its initial zero.
        GoBackend.log(Log.DEBUG, "peer(x) - Receiving keepalive packet");
        assertTrue(api.getLastKeepAlive() > 0);

        GoBackend.log(Log.DEBUG, "peer(x) - Handshake did not complete after 5 seconds, retrying");
        GoBackend.log(Log.DEBUG, "peer(x) - Handshake did not complete after 5 seconds, retrying");
        assertEquals(2, api.getHandshakeErrors());
        // A handshake response resets the count, and the lines that follow show that a handshake
        // initiation resets it too.
        GoBackend.log(Log.DEBUG, "peer(x) - Received handshake response");
        assertEquals(0, api.getHandshakeErrors());
        GoBackend.log(Log.DEBUG, "peer(x) - Handshake did not complete after 5 seconds, retrying");
        GoBackend.log(Log.DEBUG, "peer(x) - Received handshake initiation");
        assertEquals(0, api.getHandshakeErrors());
    }

    @Test
    public void handshakeAndTrafficComeFromBackendConfig() throws Exception {
        assertEquals(0, api.getLastHandshake());
        api.start(host.establish(new VpnTunParams()),
                new WireguardConfigFactory().buildWireguardConfig(host.connectConfig(), new KeyPair()),
                host.sessionId, state -> { });
        int handle = GoBackend.handleOf(host.sessionId);
        // Each receive adds its received and sent bytes and gives a handshake time in seconds: rx
        // 100+20 gives 120, tx 40+10 gives 50, and 1710 reads back multiplied by 1000.
        GoBackend.receive(handle, 100, 40, 1700);
        GoBackend.receive(handle, 20, 10, 1710);
        assertEquals(1710000, api.getLastHandshake());
        TrafficStats traffic = api.getTraffic();
        assertEquals(50, traffic.getBytesTx());
        assertEquals(120, traffic.getBytesRx());

        // Stop reports true only while something is running, and afterwards the handshake time is
        // back to 0.
        assertTrue(api.stop());
        assertFalse(api.stop());
        assertEquals(0, api.getLastHandshake());
    }
}
