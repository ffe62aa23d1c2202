// Stand-in for WireGuard's Go backend, a native device that can't run here. It keeps each turned-on
// tunnel's settings and counters, and invents no traffic: log lines, byte counters and handshake
// times come only through log() and receive(), as a network would give them.
package com.wireguard.android.backend;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoBackend {

    public interface LogListener {
        void onLog(int level, @NonNull String message);
    }

    private static final class Device {
        final String name;
        final String settings;
        final int socketV4;
        final int socketV6;
        long rxBytes;
        long txBytes;
        long lastHandshakeTimeSec;

        Device(String name, String settings, int socketV4, int socketV6) {
            this.name = name;
            this.settings = settings;
            this.socketV4 = socketV4;
            this.socketV6 = socketV6;
        }
    }

    private static final List<LogListener> LOG_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Device> DEVICES = new HashMap<>();
    private static int nextHandle = 1;

    public GoBackend(@NonNull Context context) {
    }

    public void addLogListener(@NonNull LogListener listener) {
        LOG_LISTENERS.add(listener);
    }

    /**
     * A fixed string here; the real backend reports its native library's version.
     */
    @NonNull
    public String getVersion() {
        return "go-backend-stand-in";
    }

    /**
     * The tun descriptor is ignored and turning on never fails here, unlike the native wgTurnOn,
     * which returns a negative handle on failure.
     */
    public static synchronized int wgTurnOn(@NonNull String name, int tunFd, @NonNull String settings) {
        int handle = nextHandle++;
        DEVICES.put(handle, new Device(name, settings, 1000 + 2 * handle, 1001 + 2 * handle));
        return handle;
    }

    public static synchronized void wgTurnOff(int handle) {
        DEVICES.remove(handle);
    }

    public static synchronized int wgGetSocketV4(int handle) {
        Device device = DEVICES.get(handle);
        return device == null ? -1 : device.socketV4;
    }

    public static synchronized int wgGetSocketV6(int handle) {
        Device device = DEVICES.get(handle);
        return device == null ? -1 : device.socketV6;
    }

    @Nullable
    public static synchronized String wgGetConfig(int handle) {
        Device device = DEVICES.get(handle);
        if (device == null) {
            return null;
        }
        return device.settings + "rx_bytes=" + device.rxBytes + "\ntx_bytes=" + device.txBytes
                + "\nlast_handshake_time_sec=" + device.lastHandshakeTimeSec + "\n";
    }

    /**
     * Passes a line of the device's log to every listener.
     */
    public static void log(int level, @NonNull String message) {
        for (LogListener listener : LOG_LISTENERS) {
            listener.onLog(level, message);
        }
    }

    /**
     * The handle of the tunnel turned on under this name, or -1.
     */
    public static synchronized int handleOf(@NonNull String tunnelName) {
        for (Map.Entry<Integer, Device> entry : DEVICES.entrySet()) {
            if (entry.getValue().name.equals(tunnelName)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Counts traffic through the tunnel and sets the time of its last handshake.
     */
    public static synchronized void receive(int handle, long rxBytes, long txBytes, long handshakeTimeSec) {
        Device device = DEVICES.get(handle);
        if (device != null) {
            device.rxBytes += rxBytes;
            device.txBytes += txBytes;
            device.lastHandshakeTimeSec = handshakeTimeSec;
        }
    }
}
