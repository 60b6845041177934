package com.torlanex.corelibs.proxy;

import java.util.List;

/**
 * main structure to configure adguard's filtering
 */
public class FilteringConfig {
    // Indicates, whether AdBlocking functionality is enabled or disabled
    private boolean adBlockingEnabled;
    // Indicates, whether AdguardHeaders functionality is enabed or disabled
    private boolean adguardHeadersEnabled;
    // Configuration for ClickedLinksInterception functionality
    private ClickedLinksInterceptionConfig clickedLinksInterception;
    // Whole filters data
    private List<FilterConfig> filters;
    // Location for .har file
    private HarWriter har;
    // Current user locale code
    private String locale;
    // Information about parental control configuration/state
    private ParentalControl parentalControl;
    // Information about Safebrowsing configuration/state
    private Safebrowsing safebrowsing;
    // Information about stealth mode configuration/state
    private Stealthmode stealthmode;
    // Userscripts data
    private UserscriptConfig[] userscripts;


    /**
     * Getter.
     *
     * @return ClickedLinksInterceptionConfig object, which handles the ClickedLinksInterception logic
     */
    public ClickedLinksInterceptionConfig getClickedLinksInterceptionConfiguration() {
        // Returns the stored object itself, so changes made through it change this config. It is
        // null until the setter has run.
        return clickedLinksInterception;
    }

    /**
     * Getter.
     *
     * @return List of information about filters
     */
    public List<FilterConfig> getFilters() {
        // The list is shared, not copied, so callers that add or remove entries change this
        // config's filters. It is null until setFilters is called.
        return filters;
    }

    /**
     * Getter.
     *
     * @return object with information about the path, where all .har files are stored
     */
    public HarWriter getHarWriteConfig() {
        // Paired with setHarWriterConfig. It is null until that setter has run.
        return har;
    }

    /**
     * Getter.
     *
     * @return Information about current user locale
     */
    public String getLocale() {
        // Null until setLocale is called. No format check is applied to the code string.
        return locale;
    }

    /**
     * Getter.
     *
     * @return Information about the parental control configuration
     */
    public ParentalControl getParentalControlConfig() {
        // The returned object is shared, so its setters change this config directly. It is null
        // until set.
        return parentalControl;
    }

    /**
     * Getter.
     *
     * @return Information about the Safebrowsing configuration
     */
    public Safebrowsing getSafebrowsingConfig() {
        // The returned object is shared, so its setter changes this config directly. It is null
        // until set.
        return safebrowsing;
    }

    /**
     * Getter.
     *
     * @return Information about the stealth mode configuration
     */
    public Stealthmode getStealthmodeConfig() {
        // The returned object is shared, so its setters change this config directly. It is null
        // until set.
        return stealthmode;
    }

    /**
     * Getter.
     *
     * @return Information about the userscripts configuration
     */
    public UserscriptConfig[] getUserscripts() {
        // Returns the array itself, so writing an element replaces that userscript in this config.
        // It is null until setUserscripts is called.
        return userscripts;
    }

    /**
     * Returns information about the adBlocking functionality
     *
     * @return indicates, the adblocking functionality is enabled/disabled
     */
    public boolean isAdBlockingEnabled() {
        // False unless setAdBlockingEnabled(true) was called, since a boolean field defaults to
        // false.
        return adBlockingEnabled;
    }
    /**
     * Returns information about the AdguardHeaders functionality
     *
     * @return indicates, the AdguardHeaders functionality is enabled/disabled
     */
    public boolean isAdguardHeadersEnabled() {
        // False by default, and independent of adBlockingEnabled. Neither flag changes the other.
        return adguardHeadersEnabled;
    }


    /**
     * Setter. Sets information about AdBlocking functionality
     *
     * @param value is AdBlocking enabled/disabled (true - enabled, false - disabled)
     */
    public void setAdBlockingEnabled(boolean value) {
        adBlockingEnabled = value;
    }

    /**
     * Setter. Sets information about AdguardHeaders functionality
     *
     * @param value is AdguardHeaders enabled/disabled (true - enabled, false - disabled)
     */
    public void setAdguardHeadersEnabled(boolean value) {
        adguardHeadersEnabled = value;
    }

    /**
     * Setter. Sets information about ClickedLinksInterception functionality
     *
     * @param value ClickedLinksInterception configuration
     */
    public void setClickedLinksInterceptionConfig(ClickedLinksInterceptionConfig value) {
        // Stores the reference, so a later change to the passed object also changes this config.
        // Passing null clears it.
        clickedLinksInterception = value;
    }

    /**
     * Setter
     *
     * @param filters List of filters data
     */
    public void setFilters(List<FilterConfig> filters) {
        // Keeps the caller's list without copying, so later changes to it are seen here. Null is
        // accepted.
        this.filters = filters;
    }

    /**
     * Setter. Sets information about where is .har stored
     *
     * @param value object with information about HarWriter configuration
     */
    public void setHarWriterConfig(HarWriter value) {
        // Stores the reference as passed. Null is accepted.
        har = value;
    }

    /**
     * Setter. Sets user's locale code
     *
     * @param value string with information about locale code
     */
    public void setLocale(String value) {
        // Stored as given. Null and empty strings are accepted.
        locale = value;
    }

    /**
     * Setter. Sets information about parental control configuration
     *
     * @param value object with information about parental control configuration
     */
    public void setParentalControlConfig(ParentalControl value) {
        parentalControl = value;
    }

    /**
     * Setter. Sets information about the Safebrowsing configuration
     *
     * @param value Safebrowsing configuration object
     */
    public void setSafebrowsingConfig(Safebrowsing value) {
        safebrowsing = value;
    }

    /**
     * Setter. Sets information abour the stealth mode configuration
     *
     * @param value Stealthmode configuration object
     */
    public void setStealthmodeConfig(Stealthmode value) {
        stealthmode = value;
    }

    /**
     * Setter. Sets information about the Userscripts
     *
     * @param value User scripts configuration
     */
    public void setUserscripts(UserscriptConfig[] value) {
        // Keeps the caller's array without copying, so element writes made by the caller later are
        // seen here.
        userscripts = value;
    }


    /**
     * Filter content
     */
    public static class FilterConfig {
        /**
         * With no declared constructor, a new filter has content null, listId 0, and strictBlocked
         * and trusted false until the setters run.
         */
        private String content;
        /**
         * Plain int with no range check. Nothing in this class keeps IDs unique across the filter
         * list.
         */
        private int listId;
        private boolean strictBlocked;
        private boolean trusted;

        /**
         * Getter.
         *
         * @return filter content
         */
        public String getContent() {
            return content;
        }

        /**
         * Getter.
         *
         * @return filter ID
         */
        public int getListId() {
            return listId;
        }

        /**
         * Getter.
         *
         * @return Indicates, the filter is strict blocked.
         */
        public boolean getStrictBlocked() {
            return strictBlocked;
        }

        /**
         * Checks the filter is trusted
         *
         * @return Indicates, the filter is trusted.
         */
        public boolean getTrusted() {
            return trusted;
        }


        /**
         * Setter. Sets filter content
         *
         * @param value filter content
         */
        public void setContent(String value) {
            content = value;
        }

        /**
         * Setter. Set filter ID
         *
         * @param value filter ID
         */
        public void setListId(int value) {
            listId = value;
        }

        /**
         * Setter. Set the indicator, the filter is strict blocked
         *
         * @param value Indicates, the filter is strict blocked
         */
        public void setStrictBlocked(boolean value) {
            strictBlocked = value;
        }

        /**
         * Setter. Sets indicator, the filter is trusted.
         *
         * @param value Indicates, the filter is trusted.
         */
        public void setTrusted(boolean value) {
            trusted = value;
        }
    }


    /**
     * Parental control data
     */
    public static class ParentalControl {
        /**
         * The blocklist and allowlist are each a single string, not a collection. This class does
         * not split or parse them.
         */
        private String blacklist;
        private boolean blockExecutablesDownload;
        /**
         * Held and returned exactly as given. No hashing or checking happens here.
         */
        private String password;
        private boolean safeSearchEnabled;
        /**
         * Any int is stored, negatives included. It stays 0 if never set.
         */
        private int sensitivityLevel;
        private String whitelist;


        /**
         * Getter.
         *
         * @return the string contains adult domains blocklist
         */
        public String getBlacklist() {
            return blacklist;
        }

        /**
         * Checks, the executables blocking is enabled.
         *
         * @return True, if executables loading is blocked for ParentalControl
         */
        public boolean getBlockExecutablesDownload() {
            return blockExecutablesDownload;
        }

        /**
         * Getter.
         *
         * @return String with ParentalControl password
         */
        public String getPassword() {
            return password;
        }

        /**
         * Checks if safe search is enabled.
         *
         * @return True, if "safe search" mode is enabled
         */
        public boolean getSafeSearchEnabled() {
            return safeSearchEnabled;
        }

        /**
         * Returns the raw stored level, which is 0 when setSensitivityLevel was never called.
         */
        public int getSensitivityLevel() {
            return sensitivityLevel;
        }

        /**
         * Getter.
         *
         * @return String with ParentalControl adult domains allowlist
         */
        public String getWhitelist() {
            return whitelist;
        }

        /**
         * Setter. Sets the string with the Parental Control adult domains blocklist
         *
         * @param value String with the Parental Control adult domains blocklist
         */
        public void setBlacklist(String value) {
            blacklist = value;
        }

        /**
         * Setter.
         *
         * @param value Is Parental Control executables blocking enabled
         */
        public void setBlockExecutablesDownload(boolean value) {
            blockExecutablesDownload = value;
        }

        /**
         * Setter. Sets Parental Control mode password
         *
         * @param value Parental Control mode password
         */
        public void setPassword(String value) {
            password = value;
        }

        /**
         * Setter. Sets safesearch enabled state
         *
         * @param value indicates safesearch is enabled (true - enabled, false - disabled)
         */
        public void setSafeSearchEnabled(boolean value) {
            safeSearchEnabled = value;
        }

        /**
         * No range check, so whatever the caller passes is stored.
         */
        public void setSensitivityLevel(int value) {
            sensitivityLevel = value;
        }

        /**
         * Setter. Sets string with all Parental Control adult domains exceptions
         *
         * @param value String with all Parental Control adult domains exceptions
         */
        public void setWhitelist(String value) {
            whitelist = value;
        }
    }

    /**
     * Stealthmode data
     */
    public static class Stealthmode {
        /**
         * All flags default to false and both ints to 0, so a freshly built object turns nothing
         * on.
         */
        private boolean blockBrowserFlash;
        private boolean blockBrowserJava;
        private boolean blockBrowserLocationApi;
        private boolean blockBrowserPushApi;
        private boolean blockFirstPartyCookies;
        /**
         * Kept independently of blockFirstPartyCookies, so a value is stored even while that flag
         * is false.
         */
        private int blockFirstPartyCookiesMin;
        private boolean blockThirdPartyAuthorization;
        private boolean blockThirdPartyCookies;
        /**
         * Kept independently of blockThirdPartyCookies, so a value is stored even while that flag
         * is false.
         */
        private int blockThirdPartyCookiesMin;
        private boolean blockWebRtc;
        /**
         * The custom IP, referrer and User-Agent strings are stored as given, null included.
         * Nothing here checks their format or ties them to hideIp or hideUserAgent.
         */
        private String customIp;
        private String customReferrer;
        private String customUserAgent;
        private boolean disableThirdPartyCache;
        private boolean hideIp;
        private boolean hideSearchQueries;
        private boolean hideUserAgent;
        private boolean removeReferrerFromThirdPartyRequests;
        private boolean removeXClientDataHeader;
        private boolean sendDoNotTrackSignals;


        /**
         * Getter.
         *
         * @return Indicates that Browser FLash should be blocked.
         */
        public boolean getBlockBrowserFlash() {
            return blockBrowserFlash;
        }

        /**
         * Getter.
         *
         * @return Indicates that Java should be blocked.
         */
        public boolean getBlockBrowserJava() {
            return blockBrowserJava;
        }

        /**
         * Getter.
         *
         * @return Indicates that Location API should be blocked.
         */
        public boolean getBlockBrowserLocationApi() {
            return blockBrowserLocationApi;
        }

        /**
         * Getter.
         *
         * @return Indicates that Push API should be blocked.
         */
        public boolean getBlockBrowserPushApi() {
            return blockBrowserPushApi;
        }

        /**
         * Getter.
         *
         * @return Indicates that first-party cookies should be blocked.
         */
        public boolean getBlockFirstPartyCookies() {
            return blockFirstPartyCookies;
        }

        /**
         * Getter.
         *
         * @return Time limit for first-party cookies
         */
        public int getBlockFirstPartyCookiesMin() {
            return blockFirstPartyCookiesMin;
        }

        /**
         * Getter.
         *
         * @return Indicates that Authorization data is blocked for third-party resources.
         */
        public boolean getBlockThirdPartyAuthorization() {
            return blockThirdPartyAuthorization;
        }

        /**
         * Getter.
         *
         * @return Indicates that Send third-party cookies should be blocked.
         */
        public boolean getBlockThirdPartyCookies() {
            return blockThirdPartyCookies;
        }

        /**
         * Getter.
         *
         * @return Time limit for third-party cookies
         */
        public int getBlockThirdPartyCookiesMin() {
            return blockThirdPartyCookiesMin;
        }

        /**
         * Getter.
         *
         * @return Indicates that WebRTC session data should be blocked.
         */
        public boolean getBlockWebRtc() {
            return blockWebRtc;
        }

        /**
         * Getter.
         *
         * @return String with customizable ip
         */
        public String getCustomIp() {
            return customIp;
        }

        /**
         * Getter.
         *
         * @return String with customizable referrer
         */
        public String getCustomReferrer() {
            return customReferrer;
        }

        /**
         * Getter.
         *
         * @return String with customizable User-Agent HTTP Header
         */
        public String getCustomUserAgent() {
            return customUserAgent;
        }

        /**
         * Getter.
         *
         * @return Indicates that cache should always be disabled for third-party resources.
         */
        public boolean getDisableThirdPartyCache() {
            return disableThirdPartyCache;
        }

        /**
         * Getter.
         *
         * @return Indicates that real IP address is hidden
         */
        public boolean getHideIp() {
            return hideIp;
        }

        /**
         * Getter.
         *
         * @return Indicates that search queries should be hidden.
         */
        public boolean getHideSearchQueries() {
            return hideSearchQueries;
        }

        /**
         * Getter.
         *
         * @return Indicates that User-Agent should be hidden.
         */
        public boolean getHideUserAgent() {
            return hideUserAgent;
        }

        /**
         * Getter.
         *
         * @return Indicates that Referer header should be removed from third-party requests.
         */
        public boolean getRemoveReferrerFromThirdPartyRequests() {
            return removeReferrerFromThirdPartyRequests;
        }

        /**
         * Getter.
         *
         * @return Indicates that X-Client-Data header should be removed.
         */
        public boolean getRemoveXClientDataHeader() {
            return removeXClientDataHeader;
        }

        /**
         * Getter.
         *
         * @return Indicates that Do-Not-Track signals should be sent
         */
        public boolean getSendDoNotTrackSignals() {
            return sendDoNotTrackSignals;
        }

        /**
         * Setter. Sets Browser FLash blocking state
         *
         * @param value Should Browser FLash be blocked
         */
        public void setBlockBrowserFlash(boolean value) {
            blockBrowserFlash = value;
        }

        /**
         * Setter. Sets Java blocking state
         *
         * @param value Should Java be blocked
         */
        public void setBlockBrowserJava(boolean value) {
            blockBrowserJava = value;
        }

        /**
         * Setter. Sets Location API blocking state
         *
         * @param value Shoild Location API be blocked
         */
        public void setBlockBrowserLocationApi(boolean value) {
            blockBrowserLocationApi = value;
        }

        /**
         * Setter. Sets Push API blocking state
         *
         * @param value Should Push API be blocked
         */
        public void setBlockBrowserPushApi(boolean value) {
            blockBrowserPushApi = value;
        }

        /**
         * Setter. Sets "first party cookies blocked" state
         *
         * @param value Should "first party cookies" be blocked
         */
        public void setBlockFirstPartyCookies(boolean value) {
            blockFirstPartyCookies = value;
        }

        /**
         * Setter. Sets the time limit for "first party cookies"
         *
         * @param value Time limit for first party cookies
         */
        public void setBlockFirstPartyCookiesMin(int value) {
            // No range check, so zero and negative values are stored as passed.
            blockFirstPartyCookiesMin = value;
        }

        /**
         * Setter. Sets "Blocking authorization for third-party resources" state
         *
         * @param value Should authorizations data be blocked
         */
        public void setBlockThirdPartyAuthorization(boolean value) {
            blockThirdPartyAuthorization = value;
        }

        /**
         * Setter. Sets "third-party cookies blocked" state
         *
         * @param value Should "third-party cookies" be blocked
         */
        public void setBlockThirdPartyCookies(boolean value) {
            blockThirdPartyCookies = value;
        }

        /**
         * Setter. Sets the time limit for "third party cookies"
         *
         * @param value Time limit for third-party cookies
         */
        public void setBlockThirdPartyCookiesMin(int value) {
            // No range check, so zero and negative values are stored as passed.
            blockThirdPartyCookiesMin = value;
        }

        /**
         * Setter. Sets "WebRTC blocked" state
         *
         * @param value Should WebRTC session data be blocked
         */
        public void setBlockWebRtc(boolean value) {
            blockWebRtc = value;
        }

        /**
         * Setter. Sets the IP, which you want to replace your real IP
         *
         * @param ip String with new IP
         */
        public void setCustomIp(String ip) {
            // The string is not parsed or validated as an address here.
            customIp = ip;
        }

        /**
         * Setter. Sets custom referrer
         *
         * @param referrer New Referer header
         */
        public void setCustomReferrer(String referrer) {
            customReferrer = referrer;
        }

        /**
         * Setter. Sets the actual User-Agent header
         *
         * @param value String with new User-Agent header
         */
        public void setCustomUserAgent(String value) {
            // Stored independently of hideUserAgent. Setting one does not change the other.
            customUserAgent = value;
        }

        /**
         * Setter. Sets "Disable third-party cache" - always disable cache for third-party resources
         *
         * @param value new state
         */
        public void setDisableThirdPartyCache(boolean value) {
            disableThirdPartyCache = value;
        }

        /**
         * Setter. Sets "Hide IP" state
         *
         * @param value Should real IP address be hidden
         */
        public void setHideIp(boolean value) {
            hideIp = value;
        }

        /**
         * Setter. Sets hide search queries state
         *
         * @param value Should search queries be hidden.
         */
        public void setHideSearchQueries(boolean value) {
            hideSearchQueries = value;
        }

        /**
         * Setter. Sets Hide User-Agent state
         *
         * @param value Should User-Agent header be hidden
         */
        public void setHideUserAgent(boolean value) {
            hideUserAgent = value;
        }

        /**
         * Setter. Sets "Remove referrer from third-party requests" state
         *
         * @param value Should Referrer header be removed from third-party requests
         */
        public void setRemoveReferrerFromThirdPartyRequests(boolean value) {
            removeReferrerFromThirdPartyRequests = value;
        }

        /**
         * Setter. Sets "Remove [X-Client-Data] header" state
         *
         * @param value Should [X-Client-Data] header be removed
         */
        public void setRemoveXClientDataHeader(boolean value) {
            removeXClientDataHeader = value;
        }

        /**
         * Setter.
         *
         * @param value Sets "Send DNT headers" state
         */
        public void setSendDoNotTrackSignals(boolean value) {
            sendDoNotTrackSignals = value;
        }
    }

    /**
     * Safebrowsing data
     */
    public static class Safebrowsing {
        /**
         * The only setting this class holds. It is false unless set.
         */
        private boolean sendAnonymousStatistics;

        /**
         * Getter.
         *
         * @return is the anonymous statistics should be send
         */
        public boolean getSendAnonymousStatistics() {
            return sendAnonymousStatistics;
        }

        /**
         * Setter. Sets "send anonymous statistics" state
         *
         * @param value Should anonymous statistics be send
         */
        public void setSendAnonymousStatistics(boolean value) {
            sendAnonymousStatistics = value;
        }
    }

    /**
     * Userscript data
     */
    public static class UserscriptConfig {
        /**
         * There are no setters, so both strings are fixed once constructed. There is no no-arg
         * constructor, so both must be passed, and null is allowed.
         */
        private String metaData;
        private String userjsData;

        /**
         * Constructor, create userscript config object with passed meta and userjs data
         */
        public UserscriptConfig(String metaData, String userjsData) {
            // Stored as passed, with no null check and no parsing of the metadata.
            this.metaData = metaData;
            this.userjsData = userjsData;
        }

        /**
         * Getter.
         *
         * @return Userscript metadata string
         */
        public String getMetaData() {
            return metaData;
        }

        /**
         * Getter.
         *
         * @return Userscript main code string
         */
        public String getUserjsData() {
            return userjsData;
        }
    }

    /**
     * ClickedLinksInterception data
     */
    public static class ClickedLinksInterceptionConfig {
        /**
         * The two flags are independent of each other and both false by default.
         */
        private boolean subscriptionEnabled;
        private boolean userscriptEnabled;

        /**
         * Getter
         *
         * @return should Interception functionality be enabled by Subscription
         */
        public boolean isSubscriptionEnabled() {
            return subscriptionEnabled;
        }
        /**
         * Getter
         *
         * @return should Interception functionality be enabled by userscript
         */
        public boolean isUserscriptEnabled() {
            return userscriptEnabled;
        }

        /**
         * Setter. Sets subscription interception state
         *
         * @param value Enable Interception functionality for subscriptions
         */
        public void setSubscriptionEnabled(boolean value) {
            subscriptionEnabled = value;
        }

        /**
         * Setter. Enable Interception functionality on userscript
         *
         * @param value Enable Interception functionality in userscripts
         */
        public void setUserscriptEnabled(boolean value) {
            userscriptEnabled = value;
        }
    }

    /**
     * HarWriter data
     */
    public static class HarWriter {
        /**
         * Null until setLocation is called. The path is neither checked nor created here.
         */
        private String location;

        /**
         * Getter
         *
         * @return Path for all .har files to be stored
         */
        public String getLocation() {
            return location;
        }

        /**
         * Setter. Sets path for all .har files to be stored
         *
         * @param value Path for all .har files to be store
         */
        public void setLocation(String value) {
            location = value;
        }
    }
}
