package com.torlanex.android.filtering.api;

/**
 * HTTPS filtering mode: which of the user lists decides what is filtered.
 */
public enum HttpsMitmMode {
    /** Only the domains of the black list are filtered. */
    BLACKLIST,
    /** Everything is filtered except the domains of the white list. */
    WHITELIST
}
