/*
 * Test double that stands on both sides of a transport. It is the app's controller (WireguardApi),
 * handed in when the host is built, and also the SDK's tunnel factory, socket protector and
 * transport listener. Controller calls that succeed and listener callbacks add strings to events,
 * which tests read in order with await. Tests steer the controller through failure, connectGate,
 * serverPublicKey and pingIntervalSeconds, and connectConfig builds its answer from their current
 * values.
 */
package unified.vpn.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.wireguard.crypto.KeyPair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the SDK's and the app's part around a transport made by WireguardTransportFactory, and
 * puts what reaches them into {@link #events}.
 */
class TestHost implements WireguardApi, VpnTunFactory, SocketProtector, VpnTransport.Listener {

    /**
     * Shared by all hosts in the run so that each gets its own session id, e.g. session-1 then
     * session-2, and GoBackend.handleOf finds each host's own tunnel.
     */
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final List<Integer> protectedFds = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    final String sessionId = "session-" + SESSIONS.incrementAndGet();
    String serverPublicKey = new KeyPair().getPublicKey().toBase64();
    int pingIntervalSeconds = 30;
    // Thrown by every call of the api while set; a refused call makes no event.
    volatile Exception failure;
    // The controller answers a connect only once this is open.
    volatile CountDownLatch connectGate = new CountDownLatch(0);
    /**
     * The last params handed out by createVpnTunParams, kept so that tests can inspect what the
     * transport filled in.
     */
    VpnTunParams tunParams;
    final VpnTransport transport;

    TestHost() {
        // Hands this host in as the controller API before the transport is built.
        WireguardTransport.initialize(this);
        VpnRouter router = new VpnRouter() {
        };
        transport = new WireguardTransportFactory().create(context, this, router, router,
                new NetworkTypeSource() {
                }, this, new TransportErrorCollector() {
                });
        transport.setListener(this);
    }

    @NonNull
    VpnServiceCredentials credentials(int trafficCalcIntervalSeconds) {
        return new VpnServiceCredentials("config", WireguardTransport.buildWireguardParams(
                new WireguardSettings(trafficCalcIntervalSeconds)));
    }

    @NonNull
    WireguardConnectConfig connectConfig() {
        // A fixed answer: a loopback endpoint on port 51820, one tunnel address and two DNS
        // servers, all of which the transport test expects to find in the built tunnel.
        return new WireguardConnectConfig(sessionId, "127.0.0.1", 51820, serverPublicKey, "10.8.0.2/32",
                Arrays.asList("1.1.1.1", "8.8.8.8"), 25, pingIntervalSeconds, "localhost");
    }

    /**
     * Waits for the next event that starts with the prefix, skipping others.
     */
    @NonNull
    String await(@NonNull String prefix) throws InterruptedException {
        while (true) {
            // Each wait allows 10 s of silence. Events that do not match are consumed and lost, so
            // a test that awaits two events must name them in their arrival order.
            String event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event " + prefix, event);
            if (event.startsWith(prefix)) {
                return event;
            }
        }
    }

    /**
     * Fires the ping alarm once it is set, as AlarmManager would when its time comes.
     */
    void fireNextAlarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The alarm is armed on another thread, so this waits up to 100 × 50 ms, five seconds in
        // all, for it to appear.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs whatever the firing posted there.
        ShadowLooper.idleMainLooper();
    }

    @NonNull
    @Override
    public WireguardConnectConfig connect(@NonNull String config, @NonNull Bundle customParams, @NonNull String publicKey) throws Exception {
        // The gate comes before the failure check, so a held connect still sees a failure that was
        // set while it waited.
        connectGate.await();
        throwIfFailing();
        events.add("connect:" + publicKey);
        return connectConfig();
    }

    @Override
    public void pingConnectionStatus(@NonNull String config, @NonNull Bundle customParams, @NonNull Bundle returnParams,
                                     @NonNull String publicKey, @NonNull String sessionId) throws Exception {
        throwIfFailing();
        events.add("ping:" + sessionId + ":" + publicKey);
    }

    @Override
    public void disconnect(@NonNull String config, @NonNull Bundle customParams, @NonNull Bundle returnParams,
                           @NonNull String publicKey, @NonNull String sessionId) throws Exception {
        throwIfFailing();
        events.add("disconnect:" + sessionId + ":" + publicKey);
    }

    private void throwIfFailing() throws Exception {
        if (failure != null) {
            throw failure;
        }
    }

    @NonNull
    @Override
    public VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials) {
        tunParams = new VpnTunParams();
        return tunParams;
    }

    @Override
    public ParcelFileDescriptor establish(@NonNull VpnTunParams params) {
        try {
            // The descriptor is a temporary file opened read-write and deleted when the JVM exits.
            // The IOException is wrapped because this method declares no checked exceptions.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean protect(int fd) {
        // Records every protected descriptor in call order; the transport test expects the
        // backend's IPv4 socket and then its IPv6 socket.
        protectedFds.add(fd);
        return true;
    }

    @Override
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onDisconnected(@NonNull VpnException e) {
        // The cast requires every disconnect error to be a WireguardTransportException. Its code
        // ends the event, e.g. disconnected:-7.
        events.add("disconnected:" + ((WireguardTransportException) e).getCode());
    }

    @Override
    public void onTrafficUpdated(long tx, long rx) {
        // Sent bytes come first, e.g. traffic:200/300 for 200 bytes out and 300 in.
        events.add("traffic:" + tx + "/" + rx);
    }
}
