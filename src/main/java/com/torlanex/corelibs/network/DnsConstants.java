package com.torlanex.corelibs.network;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * DNS addresses the network helpers fall back to.
 */
public final class DnsConstants {

    /**
     * Public resolvers used when the system reports no DNS server.
     */
    public static final Collection<String> FALLBACK_DNS =
            Collections.unmodifiableList(Arrays.asList("8.8.8.8", "8.8.4.4", "1.1.1.1"));

    private DnsConstants() {
    }
}
