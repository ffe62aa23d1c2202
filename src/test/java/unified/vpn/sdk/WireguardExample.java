/*
 * Walks one connection from start to stop and then a refused one, printing each event so the flow
 * can be followed. Traffic is polled every second, the backend is fed bytes, and the ping alarm is
 * fired by hand. The status, the version and the last tunnel config are printed along the way.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import com.wireguard.android.backend.GoBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The start: does the SDK's and the app's part (TestHost) around the transport and prints what
 * happens. Left out of the test run; run it with -Dtest=WireguardExample.
 */
@RunWith(RobolectricTestRunner.class)
public class WireguardExample {

    @Test
    public void run() throws Exception {
        TestHost host = new TestHost();
        System.out.println("version before connect: " + host.transport.version());
        System.out.println("connect, traffic polled every 1 s:");
        host.transport.onStartVpn(host.credentials(1));
        show(host, "connected");
        System.out.println("tun params: " + host.tunParams);
        System.out.println("protected sockets: " + host.protectedFds);

        System.out.println("the network carries 4096 bytes in and 1024 out:");
        // The backend reports 4096 bytes received and 1024 sent, with a handshake at the current
        // time in seconds. The listener prints sent bytes first, which is why the wait is for
        // traffic:1024.
        GoBackend.receive(GoBackend.handleOf(host.sessionId), 4096, 1024, System.currentTimeMillis() / 1000);
        show(host, "traffic:1024");
        System.out.println("the ping alarm fires:");
        host.fireNextAlarm();
        show(host, "ping:");
        System.out.println("status: " + host.transport.getConnectionStatus());
        System.out.println("version: " + host.transport.version());
        System.out.println("last config:\n" + host.transport.performBundleOperation(1, new Bundle()).getString("extra:last:config"));
        System.out.println("stop:");
        host.transport.onStopVpn();
        show(host, "disconnect:");

        System.out.println("connect with a controller that refuses:");
        // A second host gets its own session id, so its backend tunnel stays apart from the first
        // host's.
        TestHost refused = new TestHost();
        refused.failure = new IllegalStateException("controller refused");
        refused.transport.onStartVpn(refused.credentials(1));
        show(refused, "disconnected:");
    }

    private static void show(TestHost host, String until) throws InterruptedException {
        String event;
        do {
            // Prints every event, including a null after 10 s of silence, and stops at the first
            // event with the prefix or at that null.
            event = host.events.poll(10, TimeUnit.SECONDS);
            System.out.println("  " + event);
        } while (event != null && !event.startsWith(until));
    }
}
