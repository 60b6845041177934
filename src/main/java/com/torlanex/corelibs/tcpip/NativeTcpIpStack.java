package com.torlanex.corelibs.tcpip;

import java.io.Closeable;
import java.net.InetSocketAddress;

/**
 * Native TCP/IP stack.
 */
public interface NativeTcpIpStack extends Closeable, Runnable {

    /**
     * Run the event loop.
     */
    @Override
    void run();

    /**
     * Stop the event loop.
     */
    void stop();

    /**
     * Reset TCP/IP stack state (disconnect all connections, forget
     * previously seen ports, etc.)
     */
    void reset();

    /**
     * Get TCP connection ID for the provided local socket address.
     *
     * @param address local socket address
     * @return connection ID or {@code null} if connection was not found
     */
    Long getTcpConnectionIdBySocketAddress(InetSocketAddress address);

    /**
     * Get UDP connection ID for the provided local socket address.
     *
     * @param address local socket address
     * @return connection ID or {@code null} if connection was not found
     */
    Long getUdpConnectionIdBySocketAddress(InetSocketAddress address);

    /**
     * Closes the TCP/IP stack.
     */
    @Override
    void close();
}
