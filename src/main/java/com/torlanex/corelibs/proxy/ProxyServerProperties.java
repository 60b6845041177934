/*
 * Immutable pair of ports. ProxyServer.getRuntimeProperties builds it from the first two elements
 * of the native result, with the proxy listen port first.
 */
package com.torlanex.corelibs.proxy;

public class ProxyServerProperties {

    private final int proxyListenPort;
    private final int localApiServerPort;

    public ProxyServerProperties(int proxyListenPort, int localApiServerPort) {
        this.proxyListenPort = proxyListenPort;
        this.localApiServerPort = localApiServerPort;
    }

    public int getLocalApiServerPort() {
        return localApiServerPort;
    }

    public int getProxyListenPort() {
        return proxyListenPort;
    }
}
