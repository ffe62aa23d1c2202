/*
 * Runs a session's periodic ping on AlarmManager: the factory wraps a WireguardPingJob in an
 * AlarmPingJob and arms the first alarm itself. Each alarm fires once and runs the ping job. After
 * that first alarm, a new one is armed only when the ping job calls the scheduleNext callback it
 * was given. Cancelling sets a flag that blocks any later arming, then removes the pending alarm
 * and cancels the ping job.
 */
package unified.vpn.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import bolts.Task;

/**
 * The ping-alarmmanager module: pings the session every ping interval through AlarmManager.
 */
public class WireguardAlarmManagerPingJobFactory implements WireguardPingJobFactory {

    @NonNull
    private static final Logger LOGGER = Logger.create("WireguardAlarmManagerPingJobFactory");

    @NonNull
    @Override
    public Job startPingJob(@NonNull Context context,
                            @NonNull WireguardDataSource dataSource,
                            @NonNull VpnServiceCredentials credentials,
                            @NonNull WireguardConnectConfig connectConfig,
                            @NonNull VpnStateListener vpnStateListener) {
        // Seconds become milliseconds, e.g. 30 becomes 30000 ms between one finished ping and the
        // next alarm.
        AlarmPingJob job = new AlarmPingJob((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                TimeUnit.SECONDS.toMillis(connectConfig.getPingIntervalSeconds()),
                new WireguardPingJob(credentials, connectConfig, dataSource, vpnStateListener));
        LOGGER.info("start ping job for session %s", connectConfig.getSessionId());
        job.scheduleNext();
        return job;
    }

    private static class AlarmPingJob implements Job, AlarmManager.OnAlarmListener {
        @NonNull
        private final AlarmManager alarmManager;
        private final long intervalMs;
        @NonNull
        private final WireguardPingJob pingJob;
        /**
         * Volatile so that a cancel on one thread is seen by a scheduleNext running on another.
         */
        private volatile boolean cancelled;

        AlarmPingJob(@NonNull AlarmManager alarmManager, long intervalMs, @NonNull WireguardPingJob pingJob) {
            this.alarmManager = alarmManager;
            this.intervalMs = intervalMs;
            this.pingJob = pingJob;
            pingJob.setOnFinished(this::scheduleNext);
        }

        void scheduleNext() {
            // The flag check stops a callback that arrives after cancel from arming again. The
            // alarm counts elapsed time since boot and wakes the device, and with a null handler
            // onAlarm runs on the main looper.
            if (!cancelled) {
                // An alarm set again for the same listener replaces the pending one.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs,
                        "wireguard:ping", this, null);
            }
        }

        @Override
        public void onAlarm() {
            execute();
        }

        @NonNull
        @Override
        public Task<Void> execute() {
            return pingJob.execute();
        }

        @Override
        public void cancel() {
            // The flag goes first so that a scheduleNext running between these steps cannot leave
            // a new alarm behind.
            cancelled = true;
            alarmManager.cancel(this);
            pingJob.cancel();
        }
    }
}
