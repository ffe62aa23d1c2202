/*
 * Drives WireguardDataMainProcessContentProvider directly through ContentResolver.call, with a
 * TestHost as the controller behind it. One test checks that each method's reply carries the
 * success code and that the call reaches the host. The other checks two things. First, an unknown
 * method, a missing session and a controller failure come back as error replies. Second, null
 * extras or an absent controller make the call itself throw.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unified.vpn.sdk.WireguardDataMainProcessContentProvider.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireguardDataMainProcessContentProviderTest {

    private final TestHost host = new TestHost();

    private Bundle call(String method, Bundle extras) {
        return host.context.getContentResolver().call(getContentProviderUri(host.context), method, null, extras);
    }

    /**
     * Mirrors WireguardApiFactory.call: the session id and an empty return-params Bundle are added
     * only for calls that need a session.
     */
    private Bundle extras(boolean withSession) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CONFIG, "config");
        extras.putBundle(EXTRA_CUSTOM_PARAMS, new Bundle());
        extras.putString(EXTRA_PUBLIC_KEY, "public-key");
        if (withSession) {
            extras.putString(EXTRA_SESSION_ID, "sid");
            extras.putBundle(EXTRA_RETURN_PARAMS, new Bundle());
        }
        return extras;
    }

    @Test
    public void callsReachWireguardApi() throws Exception {
        Bundle connected = call(METHOD_WIREGUARD_CONNECT, extras(false));
        assertEquals(RESULT_CODE_SUCCESS, connected.getInt(EXTRA_RESULT_CODE));
        // The connect reply holds the host's config, so its session id is the host's own, while
        // later calls send sid.
        assertEquals(host.sessionId, connected.<WireguardConnectConfig>getParcelable(EXTRA_RESPONSE).getSessionId());
        assertEquals("connect:public-key", host.await("connect:"));

        // An update reaches the controller's pingConnectionStatus, which is why a ping event
        // follows.
        assertEquals(RESULT_CODE_SUCCESS, call(METHOD_WIREGUARD_UPDATE, extras(true)).getInt(EXTRA_RESULT_CODE));
        assertEquals("ping:sid:public-key", host.await("ping:"));
        assertEquals(RESULT_CODE_SUCCESS, call(METHOD_WIREGUARD_DISCONNECT, extras(true)).getInt(EXTRA_RESULT_CODE));
        assertEquals("disconnect:sid:public-key", host.await("disconnect:"));
    }

    @Test
    public void failuresComeBackAsErrors() {
        Bundle unknown = call("wireguard/unknown", extras(true));
        assertEquals(RESULT_CODE_ERROR, unknown.getInt(EXTRA_RESULT_CODE));
        assertTrue(unknown.getSerializable(EXTRA_EXCEPTION) instanceof UnsupportedOperationException);

        Bundle noSession = call(METHOD_WIREGUARD_UPDATE, extras(false));
        assertEquals(RESULT_CODE_ERROR, noSession.getInt(EXTRA_RESULT_CODE));
        assertTrue(noSession.getSerializable(EXTRA_EXCEPTION) instanceof IllegalArgumentException);

        host.failure = new WireguardTransportException(-3, null);
        // The reply holds the very exception the controller threw, as assertSame requires.
        assertSame(host.failure, call(METHOD_WIREGUARD_CONNECT, extras(false)).getSerializable(EXTRA_EXCEPTION));

        assertThrows(IllegalArgumentException.class, () -> call(METHOD_WIREGUARD_CONNECT, null));
        // Clearing the registered controller makes the provider throw instead of replying.
        WireguardDataMainProcessContentProvider.wireguardApi = null;
        assertThrows(IllegalStateException.class, () -> call(METHOD_WIREGUARD_CONNECT, extras(false)));
    }
}
