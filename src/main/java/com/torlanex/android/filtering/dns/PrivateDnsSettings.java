package com.torlanex.android.filtering.dns;

import androidx.annotation.Nullable;

/**
 * The Private DNS state of a network.
 */
public class PrivateDnsSettings {

    public final PrivateDnsMode mode;

    /**
     * The server of the strict mode, null in the other modes.
     */
    @Nullable
    public final String hostname;

    public PrivateDnsSettings(PrivateDnsMode mode) {
        this.mode = mode;
        this.hostname = null;
    }

    /**
     * Strict mode with the given server.
     */
    public PrivateDnsSettings(String hostname) {
        this.mode = PrivateDnsMode.PRIVATE_DNS_STRICT;
        this.hostname = hostname;
    }
}
