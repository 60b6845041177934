package com.torlanex.corelibs.proxy;

/**
 * A request the proxy is about to process, built by the native side.
 */
public class BeforeRequestEvent {
    public long sessionId;
    public long requestId;
    public String url;
    public String host;

    public BeforeRequestEvent(long sessionId, long requestId, String url, String host) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.url = url;
        this.host = host;
    }
}
