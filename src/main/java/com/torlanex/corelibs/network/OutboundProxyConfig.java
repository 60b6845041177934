/*
 * Immutable value holding the outbound proxy's mode, endpoint and optional credentials; the
 * constructor sets each field once, and the getters only read them.
 */
package com.torlanex.corelibs.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The outbound proxy the native stack and proxy send traffic through.
 */
public class OutboundProxyConfig {
    private final OutboundProxyMode mode;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /**
     * The username and password may be null; the host and port are stored as given, without
     * checks.
     */
    public OutboundProxyConfig(@NonNull OutboundProxyMode mode, String host, int port,
                               @Nullable String username, @Nullable String password) {
        this.mode = mode;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public OutboundProxyMode getMode() {
        return mode;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Leaves out the credentials, so logging a config prints only its mode, host and port.
     */
    @Override
    public String toString() {
        return mode + " " + host + ":" + port;
    }
}
