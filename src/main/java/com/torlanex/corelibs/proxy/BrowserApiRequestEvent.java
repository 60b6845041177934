/*
 * Carries one request record: whether it is a WebSocket, its type, ordered key-value parameters, a
 * result code, the matched rule text and remote byte counts, all exposed through getters only.
 */
package com.torlanex.corelibs.proxy;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BrowserApiRequestEvent {
    private boolean isWebSocket;
    private String type;
    private List<Map.Entry<String, String>> params;
    private int result;
    private String ruleText;
    private int remoteBytesSent;
    private int remoteBytesReceived;

    /**
     * params is a flat array of alternating keys and values, turned into ordered pairs; for
     * example, {"a","1","b","2"} gives a=1 and b=2. An odd length throws
     * ArrayIndexOutOfBoundsException on the last key, and a null array throws
     * NullPointerException.
     */
    BrowserApiRequestEvent(boolean isWebSocket, String type, String[] params, int result, String ruleText, int remoteBytesSent, int remoteBytesReceived) {
        this.isWebSocket = isWebSocket;
        this.type = type;
        this.params = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2) {
            this.params.add(new AbstractMap.SimpleEntry<>(params[i], params[i + 1]));
        }
        this.result = result;
        this.ruleText = ruleText;
        this.remoteBytesSent = remoteBytesSent;
        this.remoteBytesReceived = remoteBytesReceived;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this event.
     */
    public List<Map.Entry<String, String>> getParams() {
        return params;
    }

    public int getRemoteBytesReceived() {
        return remoteBytesReceived;
    }

    public int getRemoteBytesSent() {
        return remoteBytesSent;
    }

    public int getResult() {
        return result;
    }

    public String getRuleText() {
        return ruleText;
    }

    public String getType() {
        return type;
    }

    public boolean isWebSocket() {
        return isWebSocket;
    }
}
