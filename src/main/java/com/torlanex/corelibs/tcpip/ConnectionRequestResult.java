/*
 * Immutable decision on one connection: reject it, let it through, or redirect it to an address,
 * plus whether to skip the outbound proxy. The constructor is private, so instances come only from
 * the two shared constants and the redirect and bypass factories. A redirect always carries a
 * non-null address, and the other kinds carry none.
 */
package com.torlanex.corelibs.tcpip;

import java.net.InetSocketAddress;

/**
 * The decision on a new connection, handed back to the native TCP/IP stack.
 */
public final class ConnectionRequestResult {

    /**
     * Shared instances, so rejecting or plainly bypassing allocates nothing; neither of them skips
     * the outbound proxy.
     */
    public static final ConnectionRequestResult REJECT = new ConnectionRequestResult(ConnectionRequestResultType.REJECT, null, false);
    public static final ConnectionRequestResult BYPASS = new ConnectionRequestResult(ConnectionRequestResultType.BYPASS, null, false);

    private final ConnectionRequestResultType resultType;
    private final InetSocketAddress redirectAddress;
    private final boolean bypassOutboundProxy;

    private ConnectionRequestResult(ConnectionRequestResultType resultType, InetSocketAddress redirectAddress, boolean bypassOutboundProxy) {
        this.resultType = resultType;
        this.redirectAddress = redirectAddress;
        this.bypassOutboundProxy = bypassOutboundProxy;
    }

    /**
     * Proxies the connection to the given address.
     */
    public static ConnectionRequestResult redirect(InetSocketAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("Redirect address is null");
        }
        return new ConnectionRequestResult(ConnectionRequestResultType.REDIRECT, address, false);
    }

    /**
     * Lets the connection through; with bypassOutboundProxy it also goes around the outbound
     * proxy.
     */
    public static ConnectionRequestResult bypass(boolean bypassOutboundProxy) {
        // Only the proxy-skipping variant needs a new object; bypass(false) returns the shared
        // BYPASS constant itself.
        return bypassOutboundProxy ? new ConnectionRequestResult(ConnectionRequestResultType.BYPASS, null, true) : BYPASS;
    }

    public ConnectionRequestResultType getResultType() {
        return resultType;
    }

    public InetSocketAddress getRedirectAddress() {
        return redirectAddress;
    }

    public boolean isBypassOutboundProxy() {
        return bypassOutboundProxy;
    }

    @Override
    public String toString() {
        // Appends " to " and the address only for redirects, and " (no proxy)" only when the
        // outbound proxy is skipped.
        return resultType + (redirectAddress != null ? " to " + redirectAddress : "") + (bypassOutboundProxy ? " (no proxy)" : "");
    }
}
