package com.torlanex.android.filtering.events;

import androidx.annotation.Nullable;

/**
 * A change of the VPN service status, with the error that caused it if any.
 */
public class VpnStatusEvent {

    public final VpnServiceStatus status;

    @Nullable
    public final Exception error;

    VpnStatusEvent(VpnServiceStatus status, @Nullable Exception error) {
        this.status = status;
        this.error = error;
    }
}
