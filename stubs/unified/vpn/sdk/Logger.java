// Stand-in for the VPN SDK core's logger: android.util.Log under a tag, formatting only when
// arguments are given.
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Logger {
    @NonNull
    private final String tag;

    private Logger(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    public static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    public void verbose(@NonNull String format, @NonNull Object... args) {
        log(Log.VERBOSE, null, format, args);
    }

    public void verbose(@Nullable Throwable t, @NonNull String format, @NonNull Object... args) {
        log(Log.VERBOSE, t, format, args);
    }

    public void debug(@NonNull String format, @NonNull Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public void info(@NonNull String format, @NonNull Object... args) {
        log(Log.INFO, null, format, args);
    }

    public void warning(@NonNull String format, @NonNull Object... args) {
        log(Log.WARN, null, format, args);
    }

    public void warning(@Nullable Throwable t, @NonNull String format, @NonNull Object... args) {
        log(Log.WARN, t, format, args);
    }

    public void error(@Nullable Throwable t, @NonNull String format, @NonNull Object... args) {
        log(Log.ERROR, t, format, args);
    }

    private void log(int priority, @Nullable Throwable t, @NonNull String format, @NonNull Object... args) {
        String message = args.length == 0 ? format : String.format(format, args);
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, message);
    }
}
