/*
 * Pins down WireguardExceptionHandler's retry decision. While the attempt is below the limit, a
 * transport error with code -100 goes to the reconnect manager with a 2000 ms delay and the reason
 * a_error. Other codes, plain VpnExceptions and spent attempts are refused, and the limit survives
 * a parcel round trip.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WireguardExceptionHandlerTest {

    private final VpnStartArguments arguments = new VpnStartArguments();

    private boolean canHandle(WireguardExceptionHandler handler, VpnException e, int attempt) {
        return handler.canHandleException(arguments, null, e, VpnState.IDLE, attempt);
    }

    @Test
    public void transportErrorIsRetriedTwoSecondsLater() {
        WireguardExceptionHandler handler = new WireguardExceptionHandler(3);
        List<String> scheduled = new ArrayList<>();
        // Records, as one string, whether the same arguments object came back, along with the
        // delay and the reason.
        handler.attachReconnectManager((args, delayMs, reason) -> scheduled.add((args == arguments) + ":" + delayMs + ":" + reason));
        WireguardTransportException e = new WireguardTransportException(-100, null);
        assertTrue(canHandle(handler, e, 2));
        handler.handleException(arguments, null, e, 2);
        assertEquals(List.of("true:2000:a_error"), scheduled);
    }

    @Test
    public void otherErrorsAndSpentAttemptsAreNotRetried() {
        WireguardExceptionHandler handler = new WireguardExceptionHandler(3);
        assertFalse(canHandle(handler, new WireguardTransportException(-102, null), 0));
        assertFalse(canHandle(handler, new VpnException("plain", null), 0));
        // Attempt 3 against a limit of 3 is refused, so a retry needs the attempt to be below the
        // limit.
        assertFalse(canHandle(handler, new WireguardTransportException(-100, null), 3));
    }

    @Test
    public void limitSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        new WireguardExceptionHandler(2).writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before reading back what was written.
        parcel.setDataPosition(0);
        WireguardExceptionHandler restored = WireguardExceptionHandler.CREATOR.createFromParcel(parcel);
        WireguardTransportException e = new WireguardTransportException(-100, null);
        // Attempt 1 passes and attempt 2 fails, so the restored limit is 2.
        assertTrue(canHandle(restored, e, 1));
        assertFalse(canHandle(restored, e, 2));
    }
}
