/*
 * Picks the ping job factory for a session. It looks up two optional factory classes by name and
 * makes each one through its no-argument constructor; a class that is absent or cannot be built is
 * logged and left null. If neither exists it throws. Otherwise the session's ping interval, in
 * whole minutes, is compared with WireguardTransport.DEFAULT_LONG_PING_MINUTES. Intervals at or
 * above it prefer the work manager factory and fall back to the alarm manager one, while shorter
 * intervals need the alarm manager factory.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

class WireguardPingJobFactoryProvider {

    @NonNull
    protected static final Logger LOGGER = Logger.create("WireguardPingJobFactoryProvider");

    /**
     * New factory instances are made on every call; nothing is cached.
     */
    WireguardPingJobFactory getFactory(WireguardConnectConfig connectConfig) {

        LOGGER.verbose("Looking for work manager factory...");
        final String wmfName = "unified.vpn.sdk.WireguardWorkManagerPingJobFactory";
        WireguardPingJobFactory workManagerFactory = null;
        try {
            @SuppressWarnings("unchecked")
            Class<WireguardPingJobFactory> clazz = (Class<WireguardPingJobFactory>) Class.forName(wmfName);
            Constructor<WireguardPingJobFactory> cons = clazz.getDeclaredConstructor();
            workManagerFactory = cons.newInstance();
            LOGGER.info("work manager factory is found!");
        } catch (ReflectiveOperationException e) {
            LOGGER.warning(String.format("can not find %s factory in class path", wmfName));
        }

        LOGGER.verbose("Looking for alarm manager factory...");
        WireguardPingJobFactory alarmManagerFactory = null;
        final String amfName = "unified.vpn.sdk.WireguardAlarmManagerPingJobFactory";
        try {
            @SuppressWarnings("unchecked")
            Class<WireguardPingJobFactory> clazz = (Class<WireguardPingJobFactory>) Class.forName(amfName);
            Constructor<WireguardPingJobFactory> cons = clazz.getDeclaredConstructor();

            alarmManagerFactory = cons.newInstance();
            LOGGER.info("alarm manager factory is found!");
        } catch (ReflectiveOperationException e) {
            LOGGER.warning(String.format("can not find %s factory in class path", amfName));
        }

        // With neither class present, no interval can be served, so the provider fails at once.
        if (workManagerFactory == null && alarmManagerFactory == null) {
            throw new IllegalStateException("you MUST include either ping-alarmmanager or ping-workmanager module into dependencies");
        }

        String sessionId = connectConfig.getSessionId();
        // toMinutes truncates, so 899 seconds gives 14 minutes and 900 seconds gives 15.
        long pingIntervalMinutes = TimeUnit.SECONDS.toMinutes(connectConfig.getPingIntervalSeconds());

        if (pingIntervalMinutes >= WireguardTransport.DEFAULT_LONG_PING_MINUTES) {
            if (workManagerFactory != null) {
                LOGGER.info("picked work manager factory for session: " + sessionId);
                return workManagerFactory;
            } else {
                // alarmManagerFactory cannot be null here, because the case where both are null
                // has already thrown.
                LOGGER.info("picked alarm manager factory for session, ping interval is shorter then 15 minutes :" + sessionId);
                return alarmManagerFactory;
            }
        } else {
            // Below the threshold only the alarm manager factory is accepted. If only the work
            // manager one exists, this throws with the interval and session ID.
            if (alarmManagerFactory != null) {
                LOGGER.info("picked alarm manager factory for request: " + sessionId);
                return alarmManagerFactory;
            } else {
                throw new IllegalStateException("work manager MUST be used for ping interval >= 15 minutes, but it is " + pingIntervalMinutes + " minutes! Session: " + sessionId);
            }
        }
    }
}
