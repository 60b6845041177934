package com.torlanex.corelibs.tcpip;

/**
 * Adguard TCP/IP stack transport layer event listener - provides
 *  event callbacks for the TCP/IP stack.
 */
public interface NativeTcpIpStackListener {

    /**
     * Occurs on new {@code TCP} session
     *
     * @param sessionId Session id
     * @param connectionInfo Connection info
     * @return Connection request processing result
     */
    ConnectionRequestResult onTcpConnectRequest(long sessionId, TcpIpConnectionInfo connectionInfo);

    /**
     * Occurs when {@code TCP} session closed
     *
     * @param sessionId Session id
     */
    void onTcpClosed(long sessionId);

    /**
     * Occurs when {@code UDP} session created.
     * @param sessionId UDP session id
     * @param connectionInfo Connection info
     * @return Connection request processing result
     */
    ConnectionRequestResult onUdpConnectRequest(long sessionId, TcpIpConnectionInfo connectionInfo);

    /**
     * Occurs when {@code UDP} session closed.
     * @param sessionId UDP session id
     */
    void onUdpClosed(long sessionId);

    /**
     * Occurs when connection statistics should be reported.
     *
     * @param sessionId Connection (TCP or UDP).
     * @param bytesSent Total number of bytes written/sent through the session.
     * @param bytesReceived Total number of bytes read/received through the session.
     */
    void onTcpStatistics(long sessionId, long bytesSent, long bytesReceived);

    /**
     * Occurs when connection statistics should be reported.
     *
     * @param sessionId Connection (TCP or UDP).
     * @param bytesSent Total number of bytes written/sent through the session.
     * @param bytesReceived Total number of bytes read/received through the session.
     */
    void onUdpStatistics(long sessionId, long bytesSent, long bytesReceived);
}
