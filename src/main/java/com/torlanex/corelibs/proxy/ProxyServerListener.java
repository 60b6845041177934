/*
 * Receives ProxyServer events. onNewConnection answers on the calling thread with connection
 * details, onCertificate returns a decision awaited by the caller, and the other six are
 * notifications delivered through the listener executor.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.network.Protocol;

import java.net.InetSocketAddress;

public interface ProxyServerListener {
    ConnectionInfo onNewConnection(Protocol protocol, InetSocketAddress targetAddr, InetSocketAddress sourceAddr, long connectionId);

    void onBeforeRequest(BeforeRequestEvent event);

    void onRequestProcessed(RequestProcessedEvent event);

    void onConnectionClosed(ConnectionClosedEvent event);

    void onBrowserApiRequest(BrowserApiRequestEvent event);

    CertificateEvent.Action onCertificate(CertificateEvent event);

    void onCookieModified(CookieModifiedEvent event);

    void onHtmlElementRemoved(HtmlElementRemovedEvent event);
}
