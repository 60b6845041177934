package com.torlanex.android.filtering.api;

import lombok.Data;

/**
 * The stealth mode options of the CUSTOM protection level: what is hidden or blocked, the
 * lifetimes of self-destructing cookies in minutes, and the values sent instead of the hidden
 * referer, user agent and IP address (blank for the defaults).
 */
@Data
public class StealthSettings {
    private boolean hideSearchQuery;
    private boolean sendDoNotTrackHeader;
    private boolean selfDestructingThirdPartyCookie;
    private int thirdPartyCookieValue;
    private boolean selfDestructingFirstPartyCookie;
    private int firstPartyCookieValue;
    private boolean disableCacheThirdPartyRequest;
    private boolean disableAuthorizationThirdPartyRequests;
    private boolean blockWebRtc;
    private boolean blockPush;
    private boolean blockLocation;
    private boolean removeXClientDataHeader;
    private boolean hideReferer;
    private String referer;
    private boolean hideUserAgent;
    private String userAgent;
    private boolean hideIpAddress;
    private String ipAddress;
}
