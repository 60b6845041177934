package com.torlanex.corelibs.tcpip;

import com.torlanex.corelibs.network.Protocol;

import java.net.InetSocketAddress;

/**
 * Connection information for a connection passed to a connection request listener.
 */
public class TcpIpConnectionInfo {

    /**
     * All three fields are final and set only by the constructor. Any of them may be null, because
     * the constructor does not check them.
     */
    private final Protocol protocol;
    private final InetSocketAddress localAddress;
    private final InetSocketAddress remoteAddress;

    public TcpIpConnectionInfo(Protocol protocol, InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
        this.protocol = protocol;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Get local socket address for the connection.
     *
     * @return local socket address
     */
    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Get protocol being used for the connection (TCP/UDP).
     * @return protocol
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Get remote socket address for the connection.
     *
     * @return remote socket address
     */
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        // A null part prints as "unknown", for example "protocol=unknown, local=unknown,
        // remote=unknown" when all three are null.
        return "protocol=" + (protocol != null ? protocol : "unknown")
            + ", local=" + (localAddress != null ? localAddress : "unknown")
            + ", remote=" + (remoteAddress != null ? remoteAddress : "unknown");
    }
}
