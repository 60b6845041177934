package com.torlanex.android.filtering.events;

/**
 * Kind of a filtering log entry.
 */
public enum FilteringLogEventType {
    WEB_REQUEST,
    DNS_REQUEST,
    TUNNEL_REQUEST,
    CONNECTION,
    REMOVED_HTML,
    MODIFIED_COOKIE
}
