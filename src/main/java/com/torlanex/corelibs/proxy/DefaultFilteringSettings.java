/*
 * Bundles default filtering values: a hidden IP string, first- and third-party cookie TTLs, two
 * injection hosts, safe-browsing cache and backoff timeouts, and two safe-browsing API hosts.
 * Every field is final and set once in the package-private constructor, and the class offers
 * getters only, so an instance never changes after creation.
 */
package com.torlanex.corelibs.proxy;

public class DefaultFilteringSettings {
    /**
     * Stores each argument exactly as given, with no checks: host strings may be null or empty,
     * and numbers may be zero or negative. Getters hand back these same values with no unit
     * conversion.
     */
    DefaultFilteringSettings(String hiddenIp,
                             int firstPartyCookiesTtlMin,
                             int thirdPartyCookiesTtlMin,
                             String injectionsHost,
                             String altInjectionsHost,
                             int safebrowsingCacheEntryTimeoutSeconds,
                             int safebrowsingBackoffTimeoutSeconds,
                             String safebrowsingDnsApiHost,
                             String safebrowsingV2ApiHost) {
        this.hiddenIp = hiddenIp;
        this.firstPartyCookiesTtlMin = firstPartyCookiesTtlMin;
        this.thirdPartyCookiesTtlMin = thirdPartyCookiesTtlMin;
        this.injectionsHost = injectionsHost;
        this.altInjectionsHost = altInjectionsHost;
        this.safebrowsingCacheEntryTimeoutSeconds = safebrowsingCacheEntryTimeoutSeconds;
        this.safebrowsingBackoffTimeoutSeconds = safebrowsingBackoffTimeoutSeconds;
        this.safebrowsingDnsApiHost = safebrowsingDnsApiHost;
        this.safebrowsingV2ApiHost = safebrowsingV2ApiHost;
    }

    public String getAltInjectionsHost() {
        return altInjectionsHost;
    }

    public int getFirstPartyCookiesTtlMin() {
        return firstPartyCookiesTtlMin;
    }

    public String getHiddenIp() {
        return hiddenIp;
    }

    public String getInjectionsHost() {
        return injectionsHost;
    }

    public int getSafebrowsingBackoffTimeoutSeconds() {
        return safebrowsingBackoffTimeoutSeconds;
    }

    public int getSafebrowsingCacheEntryTimeoutSeconds() {
        return safebrowsingCacheEntryTimeoutSeconds;
    }

    public String getSafebrowsingDnsApiHost() {
        return safebrowsingDnsApiHost;
    }

    public String getSafebrowsingV2ApiHost() {
        return safebrowsingV2ApiHost;
    }

    public int getThirdPartyCookiesTtlMin() {
        return thirdPartyCookiesTtlMin;
    }

    /**
     * No field has a default or derived value; each holds only what the constructor received.
     */
    private final String hiddenIp;
    private final int firstPartyCookiesTtlMin;
    private final int thirdPartyCookiesTtlMin;
    private final String injectionsHost;
    private final String altInjectionsHost;
    private final int safebrowsingCacheEntryTimeoutSeconds;
    private final int safebrowsingBackoffTimeoutSeconds;
    private final String safebrowsingDnsApiHost;
    private final String safebrowsingV2ApiHost;
}
