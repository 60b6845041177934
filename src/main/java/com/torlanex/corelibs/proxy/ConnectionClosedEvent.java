/*
 * Plain record of a closed connection: its id, the open timestamp, the elapsed time at close, and
 * byte counts sent and received.
 */
package com.torlanex.corelibs.proxy;

public class ConnectionClosedEvent {
    /**
     * Package-private, so only this package creates these, yet every field stays public and
     * mutable.
     */
    ConnectionClosedEvent(long id, long msOpenTimestamp, long msElapsedOnClose, long bytesSent, long bytesReceived) {
        this.id = id;
        this.msOpenTimestamp = msOpenTimestamp;
        this.msElapsedOnClose = msElapsedOnClose;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    public long id;
    public long msOpenTimestamp;
    public long msElapsedOnClose;
    public long bytesSent;
    public long bytesReceived;
}
