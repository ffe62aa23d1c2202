// Stand-in for the VPN SDK core's background job.
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Task;

public interface Job {
    @NonNull
    Task<Void> execute();

    void cancel();
}
