package com.torlanex.android.filtering.events;

/**
 * A connection of an app was rejected by its firewall rules (the per-app firewall notification
 * listens to it).
 */
public class ConnectionRejectedEvent {

    /**
     * Package name of the app whose connection was rejected.
     */
    public final String packageName;

    ConnectionRejectedEvent(String packageName) {
        this.packageName = packageName;
    }
}
