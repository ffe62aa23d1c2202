// Stand-in for WireGuard's tunnel interface (the library is not served here).
package com.wireguard.android.backend;

import androidx.annotation.NonNull;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    @NonNull
    String getName();

    void onStateChange(@NonNull State newState);
}
