/*
 * Five outbound connection modes: direct, HTTP or HTTPS CONNECT, SOCKS4 and SOCKS5.
 */
package com.torlanex.corelibs.network;

public enum  OutboundProxyMode {
    DIRECT,
    HTTP_CONNECT,
    HTTPS_CONNECT,
    SOCKS4,
    SOCKS5,
}
