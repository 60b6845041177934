package com.torlanex.android.filtering.events;

/**
 * States of the local VPN service, posted on the filtering {@link EventBus}.
 */
public enum VpnServiceStatus {
    STARTED,
    STOPPED,
    ERROR,
    REVOKED
}
