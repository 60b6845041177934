package com.torlanex.corelibs.proxy;

import java.util.EnumSet;

/**
 * Bit flags; each value is one bit, so several options combine into one int.
 */
public enum AppliedStealthmodeOptions {
    /** No stealth mode options are applied */
    NONE(0),
    /** Sensitive data is removed from the referer header. */
    HIDING_REFERRER(1),
    BLOCKING_COOKIES(2),
    HIDING_IP(4),
    /** The browser user agent is modified in headers. */
    HIDING_USER_AGENT(8),
    /** Do Not Track signals are sent with requests sent from your browser. */
    SENDING_DO_NOT_TRACK_SIGNALS(16),
    REMOVING_XCLIENT_DATA_HEADER(32),
    DISABLING_THIRD_PARTY_CACHE(64),
    BLOCKING_THIRD_PARTY_AUTHORIZATION(128),
    /** WebRTC API is blocked. */
    BLOCKING_WEBRTC(256),
    /** Push API is blocked. */
    BLOCKING_BROWSER_PUSH_API(512),
    /** Location API is blocked. */
    BLOCKING_BROWSER_LOCATION_API(1024),
    /** Flash Plugin is blocked. */
    BLOCKING_BROWSER_FLASH(2048),
    BLOCKING_BROWSER_JAVA(4096);

    private final int rawValue;

    AppliedStealthmodeOptions(int rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Example: 5 yields HIDING_REFERRER and HIDING_IP. NONE is never included, 0 gives an empty
     * set, and bits with no constant are ignored.
     */
    public static EnumSet<AppliedStealthmodeOptions> toEnumSet(int flags) {
        EnumSet<AppliedStealthmodeOptions> options = EnumSet.noneOf(AppliedStealthmodeOptions.class);

        for(AppliedStealthmodeOptions e: values()) {
                if((e.rawValue != 0) && ((e.rawValue & flags) != 0)){
                options.add(e);
            }
        }

        return options;
    }
}
