package com.torlanex.android.filtering.api;

import androidx.annotation.Nullable;

import com.torlanex.commons.net.IpNetwork;
import com.torlanex.corelibs.network.Protocol;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * What the VPN does with connections to a network (and port): bypass them or redirect them to
 * another address (for example DNS to the local DNS proxy).
 */
public class NetworkRule implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Action {
        BYPASS,
        REDIRECT
    }

    /**
     * Destination network in CIDR notation.
     */
    public final String network;

    /**
     * Destination port, 0 for any.
     */
    public final int port;

    /**
     * TCP or UDP, null for both.
     */
    @Nullable
    public final Protocol protocol;

    public final Action action;

    /**
     * Where REDIRECT sends the connections.
     */
    @Nullable
    public final InetSocketAddress redirectAddress;

    public NetworkRule(String network, int port, @Nullable Protocol protocol, Action action, @Nullable InetSocketAddress redirectAddress) {
        this.network = network;
        this.port = port;
        this.protocol = protocol;
        this.action = action;
        this.redirectAddress = redirectAddress;
    }

    /**
     * @return true if a connection to the address over the protocol falls under this rule
     */
    boolean matches(InetSocketAddress address, Protocol protocol) {
        if ((this.protocol != null && this.protocol != protocol) || (port != 0 && port != address.getPort())) {
            return false;
        }
        IpNetwork host = new IpNetwork(address.getAddress().getHostAddress(), address.getAddress().getAddress().length * 8);
        return new IpNetwork(network).contains(host);
    }
}
