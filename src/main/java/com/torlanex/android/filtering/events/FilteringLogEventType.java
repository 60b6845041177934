package com.torlanex.android.filtering.events;

/**
 * Kind of a filtering log entry. The declaration order is part of the contract:
 * LogDetailsActivity matches the types by ordinal (0 web, 1 DNS, 2 tunnel, 3 connection,
 * 4 removed HTML, 5 modified cookie).
 */
public enum FilteringLogEventType {
    WEB_REQUEST,
    DNS_REQUEST,
    TUNNEL_REQUEST,
    CONNECTION,
    REMOVED_HTML,
    MODIFIED_COOKIE
}
