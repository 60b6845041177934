package com.torlanex.android.service;

import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.HttpsMitmMode;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.enums.AutoUpdatePeriod;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.model.enums.TimeInterval;
import com.torlanex.android.model.enums.UpdateChannel;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.ui.other.AppManagementSortOrder;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Preferences service 
 */
public interface PreferencesService {
    /**
     * Keys for user preferences
     */
    enum Options {
        /**
         * autostart allowed.
         */
        KEY_AUTOSTART("autostart"),
        /**
         * enabled/disabled automatic filters update.
         */
        KEY_ENABLE_AUTOMATIC_UPDATES("enable_automatic_updates"),
        /**
         * update filters over wifi only.
         */
        KEY_UPDATE_OVER_WIFI("update_over_wifi"),
        /**
         * Is phishing and malware filter enabled.
         */
        KEY_MALWARE_FILTER("phishing_malware_filter_enabled"),
        /**
         * Send anonymous data to the server.
         */
        KEY_SEND_ANONYMOUS_STATISTICS("help_browsing_security_enabled"),
        /**
         * Is premium application or not.
         */
        KEY_PREMIUM("application_premium"),
        /**
         * Expiration date of the premium functionality.
         */
        KEY_PREMIUM_EXPIRATION_DATE("application_premium_expiration_date", Long.class, false),
        /**
         * Premium license key.
         */
        KEY_PREMIUM_LICENSE_KEY("application_premium_license_key"),
        /**
         * Trial license.
         */
        KEY_TRIAL_LICENSE("application_trial_license"),
        /**
         * Filter all traffic or only selected applications.
         */
        KEY_FILTER_APPS_TRAFFIC("filter_apps_traffic"),
        /**
         * Local proxy port.
         */
        KEY_PROXY_PORT("proxy_port"),
        /**
         * Proxy mode.
         */
        KEY_SERVICE_MODE("proxy_mode"),
        /**
         * Proxy setup mode.
         */
        KEY_PROXY_SETUP_MODE("proxy_setup_mode"),
        /**
         * Log level.
         */
        KEY_LOG_LEVEL("log_level"),
        /**
         * Webmaster id.
         */
        KEY_WEBMASTER_ID("webmaster_id", false),
        /**
         * Coupon id.
         */
        KEY_COUPON_ID("coupon_id", false),
        /**
         * User email.
         */
        KEY_USER_EMAIL("user_email", false),
        /**
         * Current application language.
         */
        KEY_APP_LANGUAGE("app_language"),
        /**
         * User whitelist of domains.
         */
        KEY_WHITELIST_STRING("whitelist_string"),
        /**
         * User rules.
         */
        KEY_USER_RULES_STRING("user_rules_string"),
        /**
         * DNS user rules.
         */
        KEY_DNS_USER_RULES_STRING("dns_user_rules_string"),
        /**
         * Names of user rules that were disabled by user.
         */
        KEY_DISABLED_USER_RULES("disabled_user_rules"),
        /**
         * Names of user rules that were disabled by user (for DNS rules).
         */
        KEY_DNS_DISABLED_USER_RULES("dns_disabled_user_rules"),
        /**
         * Domains that were disabled by user.
         */
        KEY_DISABLED_WHITELIST_RULES("disabled_whitelist_rules"),
        /**
         * Quality of the content blocking.
         */
        KEY_FILTERING_QUALITY("filtering_quality"),
        /**
         * Last status of protection(active, pause, disabled)
         */
        KEY_LAST_PROTECTION_STATUS("last_service_protection_status", false),
        /**
         * Reason of latest pause protection
         */
        KEY_LAST_PAUSE_REASON("last_service_pause_reason", false),
        /**
         * Onboarding is needed.
         */
        KEY_ONBOARDING_NEEDED("key_onboarding_needed", false),
        /**
         * Key format of the app conflict notification.
         */
        KEY_APP_CONFLICT_NOTIFICATION_FORMAT("key_conflict_notification_%s", false),
        /**
         * Notification Type
         */
        KEY_NOTIFICATION_TYPE("key_notification_type"),
        /**
         * Firewall enabled on device
         */
        KEY_FIREWALL_ENABLED("key_firewall_enabled"),
        /**
         * Url for last filters import
         */
        KEY_LAST_IMPORT_URL("key_last_import_rule"),
        /**
         * Update channel
         */
        KEY_UPDATE_CHANNEL("key_update_channel"),
        /**
         * HTTPS filtering mode
         */
        KEY_HTTPS_FILTERING_MODE("key_https_filtering_mode"),
        /**
         * VPN watchdog interval
         */
        KEY_WATCHDOG_INTERVAL( "key_watchdog_interval"),
        /**
         * Private root CA key
         */
        KEY_HTTPS_CA_KEY("key_https_ca_key"),
        /**
         * HTTPS filter EV certs flag
         */
        KEY_HTTPS_FILTER_EV("key_https_filter_ev"),
        /**
         * Filtering log enabled
         */
        KEY_FILTERING_LOG_ENABLED("key_filtering_log_enabled", true),
        /**
         * Auto update period
         */
        KEY_AUTO_UPDATE_PERIOD("key_auto_update_period"),
        /**
         * Last non premium license notification.
         */
        KEY_LAST_LICENSE_NOTIFICATION_TIME("key_last_license_notification_time", false),
        /**
         * Last non premium license notification shown flag.
         */
        KEY_LAST_LICENSE_NOTIFICATION_SHOWN("key_last_license_notification_shown", false),
        /**
         * License key saved for pre activation
         */
        KEY_PRE_ACTIVATED_LICENSE_KEY("key_pre_activated_license_key", false),
        /**
         * Flag indicating enabled filtering outbound proxy for the app
         */
        KEY_OUTBOUND_PROXY_ENABLE("key_outbound_proxy_enable"),
        /**
         * Outbound proxy list
         */
        KEY_OUTBOUND_PROXY_LIST("key_outbound_proxy_list"),
        /**
         * Outbound proxy notification
         */
        KEY_OUTBOUND_PROXY_NOTIFICATION("key_outbound_proxy_notification"),
        /**
         * Outbound proxy notification (low)
         */
        KEY_OUTBOUND_PROXY_NOTIFICATION_LOW("key_outbound_proxy_notification_low"),
        /**
         * Enable/Disable the DNS server on a device
         */
        KEY_DNS_SERVER_ENABLED("key_dns_server_enabled"),
        /**
         * Enable/Disable the DNS server ad blocking function
         */
        KEY_DNS_BLOCKING("key_dns_blocking"),
        /**
         * Custom user DNS servers list
         */
        KEY_CUSTOM_DNS_SERVERS_LIST("key_custom_dns_servers_list"),
        /**
         * Information about the selected DNS server
         */
        KEY_DNS_SERVER_INFO("key_dns_server_info"),
        /**
         * Statistics: count of DNS requests received by the DNS server
         */
        KEY_DNS_REQUEST_PROCESSED("stats_dns_request_processed", false),
        /**
         * Statistics: count of DNS requests blocked
         */
        KEY_DNS_REQUEST_BLOCKED("stats_dns_request_blocked", false),
        /**
         * Application theme
         */
        KEY_THEME("key_theme"),
        /**
         * Statistics: default time interval
         */
        KEY_STATS_TIME_INTERVAL("stats_interval", true),
        /**
         * Statistics: default network type
         */
        KEY_STATS_NETWORK_TYPE("stats_network_type", true),
        /**
         * Widget alpha
         */
        KEY_WIDGET_ALPHA("key_widget_alpha"),
        /**
         * User SSL black list
         */
        KEY_USER_SSL_BLACK_LIST("key_user_ssl_black_list"),
        /**
         * User SSL white list diff
         */
        KEY_USER_SSL_WHITE_LIST_DIFF("key_user_ssl_white_list_diff"),
        /**
         * White list rules count
         */
        KEY_WHITE_LIST_SIZE("key_white_list_size", false),
        /**
         * User filter rules count
         */
        KEY_USER_FILTER_SIZE("key_user_filter_size", false),
        /**
         * DNS user filter rules count
         */
        KEY_DNS_USER_FILTER_SIZE("key_dns_user_filter_size", false),
        /**
         * User filter enabled
         */
        KEY_USER_FILTER_ENABLED("key_user_filter_enabled"),
        /**
         * Dns user filter enabled
         */
        KEY_DNS_USER_FILTER_ENABLED("key_dns_user_filter_enabled"),
        /**
         * Whitelist enabled
         */
        KEY_WHITELIST_ENABLED("key_whitelist_enabled"),
        /**
         * Apps management screen display sort order
         */
        KEY_APPS_MANAGEMENT_SORT_ORDER("key_apps_management_sort_order"),
        /**
         * User agreement
         */
        KEY_USER_AGREEMENT("key_eula_agreement", false),
        /**
         * Crash reporting flag
         */
        KEY_CRASH_REPORTING("key_crash_reporting", false),
        /**
         * Events
         */
        KEY_EVENTS("key_events", false),
        /**
         * Count of shown update notifications
         */
        KEY_UPDATE_NOTIFICATION_SHOWS_COUNT("update_notification_shows_count", false),
        /**
         * Automation enabled
         */
        KEY_AUTOMATION_ENABLED("automation_enabled"),
        /**
         * Automation toast enabled
         */
        KEY_AUTOMATION_TOAST_ENABLED("automation_toast_enabled"),
        /**
         * Automation password
         */
        KEY_AUTOMATION_PASSWORD("automation_password"),
        /**
         * StealthMode enabled
         */
        KEY_STEALTH_MODE_ENABLED("stealth_mode_enabled"),
        /**
         * StealthMode protection level
         */
        KEY_STEALTH_MODE_PROTECTION_LEVEL("stealth_mode_protection_level"),
        /**
         * Hide search query
         */
        KEY_SM_HIDE_SEARCH_QUERY("stealth_mode_hide_search_query"),
        /**
         * Send DNT header
         */
        KEY_SM_SEND_DO_NOT_TRACK_HEADER("stealth_mode_do_not_track_header"),
        /**
         * Third party cache request
         */
        KEY_SM_DISABLE_CACHE_THIRD_PARTY_REQUEST("stealth_mode_disable_cache_third_party_request"),
        /**
         * Block WebRTC
         */
        KEY_SM_BLOCK_WEB_RTC("stealth_mode_block_web_rtc"),
        /**
         * Block push
         */
        KEY_SM_BLOCK_PUSH("stealth_mode_block_push"),
        /**
         * Block location
         */
        KEY_SM_BLOCK_LOCATION("stealth_mode_block_location"),
        /**
         * Remove X-Client-Data Header
         */
        KEY_SM_REMOVE_X_CLIENT_DATA_HEADER("stealth_mode_remove_x_client_data_header"),
        /**
         * Hide user's IP
         */
        KEY_SM_HIDE_IP_ADDRESS("stealth_mode_hide_ip_address"),
        /**
         * Third party cookie time
         */
        KEY_SM_THIRD_PARTY_COOKIE_VALUE("stealth_mode_third_party_cookie_value"),
        /**
         * First party cookie time
         */
        KEY_SM_FIRST_PARTY_COOKIE_VALUE("stealth_mode_first_party_cookie_value"),
        /**
         * Site from which user is transferred
         */
        KEY_SM_REFERER("stealth_mode_referer"),
        /**
         * User-Agent Header
         */
        KEY_SM_USER_AGENT("stealth_mode_user_agent"),
        /**
         * Self-destructing third party cookie
         */
        KEY_SM_THIRD_PARTY_COOKIE("stealth_mode_self_destructing_third_party_cookie"),
        /**
         * Self-destructing first party cookie
         */
        KEY_SM_FIRST_PARTY_COOKIE("stealth_mode_self_destructing_first_party_cookie"),
        /**
         * Hide User Agent
         */
        KEY_SM_HIDE_USER_AGENT("stealth_mode_hide_user_agent"),
        /**
         * Hide Referer
         */
        KEY_SM_HIDE_REFERER("stealth_mode_hide_referer"),
        /**
         * Hide Ip Address
         */
        KEY_SM_IP_ADDRESS("stealth_mode_ip_address"),
        /**
         * Disable Authorization third party requests
         */
        KEY_SM_DISABLE_AUTHORIZATION_THIRD_PARTY_REQUESTS("stealth_mode_disable_authorization_third_party_requests"),
        /**
         * Filters list
         */
        KEY_FILTER_LIST("filter_list"),
        /**
         * DNS filter list
         */
        KEY_DNS_FILTER_LIST("dns_filter_list"),
        /**
         * Filter group
         */
        KEY_FILTER_GROUP("filter_group"),
        /**
         * Is trial available.
         */
        KEY_TRIAL_AVAILABLE("trial_available", false),
        /**
         * Confirm exit
         */
        KEY_CONFIRM_EXIT("confirm_exit", false),
        /**
         * Promo notification shown
         */
        KEY_LAST_PROMO_NOTIFICATION_MESSAGE_SHOWN("last_promo_notification_message_shown", false),
        /**
         * Problematic device detection flag.
         */
        KEY_DETECT_PROBLEMATIC_DEVICE("detect_problematic_device", false),
        /**
         * Color blind mode.
         */
        KEY_COLOR_BLIND_MODE("color_blind_mode"),
        /**
         * Browser extensions status
         */
        KEY_EXTENSIONS_ENABLED("extensions_enabled"),
        /**
         * Selected social provider
         */
        KEY_SELECTED_SOCIAL_PROVIDER("selected_social_provider", false),
        /**
         * Forever dismissed snackbars
         */
        KEY_FOREVER_DISMISSED_SNACKS("forever_dismissed_snackbars", false),
        /**
         * Is integration module enabled
         */
        KEY_INTEGRATION_ENABLED("integration_enabled"),
        /**
         * Display of the new release notes (after update)
         */
        KEY_SHOW_RELEASE_NOTES("show_release_notes");

        /**
         * This is the key string, and it is what getClassForKey compares and what toString
         * returns. For several constants it differs from the constant name. For example,
         * KEY_SEND_ANONYMOUS_STATISTICS uses "help_browsing_security_enabled" and
         * KEY_USER_AGREEMENT uses "key_eula_agreement", so always search by this string.
         */
        String name;

        /**
         * Holds the value type hint. It is null for every constant except
         * KEY_PREMIUM_EXPIRATION_DATE, the only one built with Long.class.
         */
        Class clazz;

        /**
         * This is true unless a constant passes false. KEY_FILTERING_LOG_ENABLED,
         * KEY_STATS_TIME_INTERVAL and KEY_STATS_NETWORK_TYPE pass true explicitly, which matches
         * the default.
         */
        boolean exportable;

        /**
         * Used by constants given only a key string: no value class, and exportable.
         */
        Options(String name) {
            this(name, null, true);
        }

        /**
         * No value class; the exportable flag is taken as given.
         */
        Options(String name, boolean exportable) {
            this(name, null, exportable);
        }

        /**
         * Only null and Long.class are accepted. Any other class throws IllegalArgumentException
         * while the enum class initializes. The JVM then reports ExceptionInInitializerError, and
         * the whole Options type becomes unusable.
         */
        Options(String name, Class clazz, boolean exportable) {
            this.name = name;
            // A null class is accepted here, so only the three-argument form with a non-null class
            // can reach the exception below.
            if (clazz == null || clazz == Long.class) {
                this.clazz = clazz;
            } else {
                throw new IllegalArgumentException("Class " + clazz.toString() + " is not supported (yet?)");
            }
            this.exportable = exportable;
        }

        /**
         * Does a linear scan over all constants on every call, and the first constant whose key
         * string matches wins. It returns null for an unknown key, for a null key (equals(null) is
         * false), and for any key declared without a class. Callers cannot tell these three cases
         * apart.
         */
        public static Class getClassForKey(String key) {
            for (Options value : Options.values())
                if (value.name.equals(key))
                    return value.clazz;

            // A key built from the KEY_APP_CONFLICT_NOTIFICATION_FORMAT pattern by filling in its
            // %s never equals the pattern itself, so it also lands here with null.
            return null;
        }

        /**
         * Returns false for constants built with exportable false, such as KEY_USER_EMAIL,
         * KEY_PREMIUM_EXPIRATION_DATE and KEY_DNS_REQUEST_BLOCKED. It returns true for every
         * constant given only a key string, including KEY_PREMIUM_LICENSE_KEY.
         */
        public final boolean isExportable() {
            return exportable;
        }

        /**
         * Returns the key string, not the constant name. String concatenation and String.valueOf
         * therefore yield, for example, "proxy_mode" for KEY_SERVICE_MODE, while name() still
         * gives the constant name.
         */
        @Override
        public final String toString() {
            return name;
        }
    }

    void setAutomationEnabled(boolean enabled);

    boolean isOnboardingNeeded();

    void setAutomationToastEnabled(boolean enabled);

    boolean isFirewallEnabled();

    void clear();

    void setStealthModeEnabled(boolean enabled);

    int getNotificationIconCode();

    void setHideSearchQuery(boolean enabled);

    /**
     * The matching option KEY_LAST_IMPORT_URL uses the key string "key_last_import_rule".
     */
    String getLastImportUrl();

    void setSendDoNotTrackHeader(boolean enabled);

    UpdateChannel getUpdateChannel();

    void setDisableCacheThirdPartyRequest(boolean enabled);

    HttpsMitmMode getHttpsMitmMode();

    void setBlockWebRtc(boolean enabled);

    int getWatchdogInterval();

    void setBlockPush(boolean enabled);

    String getHttpsCaKey();

    void setBlockLocation(boolean enabled);

    void setRemoveXClientDataHeader(boolean enabled);

    boolean isHttpsFilterEv();

    void setHideIpAddress(boolean enabled);

    boolean isFilteringLogEnabled();

    void setSelfDestructingThirdPartyCookie(boolean enabled);

    boolean isPremiumChecked();

    long getLastLicenseNotificationTime();

    void setSelfDestructingFirstPartyCookie(boolean enabled);

    void setHideUserAgent(boolean enabled);

    boolean isLicenseNotificationDisabled();

    AutoUpdatePeriod getAutoUpdatePeriod();

    void setHideReferer(boolean enabled);

    void setDisableAuthorizationThirdPartyRequests(boolean enabled);

    boolean isDnsFilteringEnabled();

    void setTrialAvailable(boolean available);

    boolean isDnsStatisticsEnabled();

    void setConfirmExit(boolean confirmExit);

    boolean isUserFilterEnabled();

    boolean isOutboundProxyEnabled();

    List<FilteringConfiguration> getOutboundProxyList();

    boolean isOutboundProxyNotification();

    boolean isProxyNotificationLowPriority();

    List<DnsServer> getDnsServers();

    DnsServer getSelectedDnsServer();

    /**
     * The matching option KEY_DNS_REQUEST_PROCESSED uses the key string
     * "stats_dns_request_processed" and is built with exportable false.
     */
    long getDnsTotalRequests();

    /**
     * The matching option KEY_DNS_REQUEST_BLOCKED uses the key string "stats_dns_request_blocked"
     * and is built with exportable false.
     */
    long getDnsBlockedRequests();

    void setNotificationIconCode(int notificationType);

    /**
     * Takes the third-party value first and the first-party value second. Both are int, so swapped
     * arguments still compile.
     */
    void setCookieValues(int thirdPartyCookieValue, int firstPartyCookieValue);

    void setLastLicenseNotificationTime(long time);

    /**
     * The processed count comes before the blocked count. Both are long, so swapped arguments
     * still compile.
     */
    void saveDnsStatistics(long processed, long blocked);

    void setHttpsMitmMode(HttpsMitmMode mode);

    void setFilteringQuality(FilteringQuality quality);

    void setStatsNetworkType(NetworkType type);

    void setSelectedDnsServer(DnsServer dnsServer);

    void setAutoUpdatePeriod(AutoUpdatePeriod period);

    void setStealthModeProtectionLevel(StealthModeProtectionLevel protectionLevel);

    void setTheme(Theme theme);

    void setStatsTimeInterval(TimeInterval interval);

    void setUpdateChannel(UpdateChannel channel);

    void setLastPauseReason(ProtectionService.PauseReason reason);

    void setLastProtectionStatus(ProtectionService.ProtectionStatus status);

    void setAppsManagementSortOrder(AppManagementSortOrder order);

    /**
     * Takes a boxed Boolean, unlike the other flag setters, so the compiler accepts null here.
     */
    void setIntegrationEnabled(Boolean enabled);

    void setProxyMode(boolean proxyMode);

    void setWhitelistString(String whitelist);

    /**
     * Takes a Date, while KEY_PREMIUM_EXPIRATION_DATE is the one option declared with Long.class.
     */
    void setPremiumExpirationDate(Date date);

    void setOutboundProxyList(List<FilteringConfiguration> proxyList);

    void setEnabledFilterGroups(Set<FilterGroup> filterGroups);

    void setAutostart(boolean autostart);

    boolean isAutostartEnabled();

    /**
     * Takes a conflict type, so there is one flag per type. KEY_APP_CONFLICT_NOTIFICATION_FORMAT
     * is the only option whose key string holds a %s placeholder.
     */
    boolean isAppConflictEnabled(AppConflictService.AppConflictType conflictType);

    boolean isBlockLocation();

    boolean isRemoveXClientDataHeader();

    boolean isHideIpAddress();

    int getThirdPartyCookieValue();

    int getFirstPartyCookieValue();

    String getReferer();

    String getUserAgent();

    boolean isSelfDestructingThirdPartyCookie();

    boolean isSelfDestructingFirstPartyCookie();

    boolean isHideUserAgent();

    boolean isHideReferer();

    String getIpAddress();

    boolean isDisableAuthorizationThirdPartyRequests();

    List<Filter> getFilters();

    List<DnsFilter> getDnsFilters();

    void resetFilters();

    /**
     * The matching option KEY_TRIAL_AVAILABLE is built with exportable false.
     */
    boolean isTrialAvailable();

    /**
     * The matching option KEY_CONFIRM_EXIT is built with exportable false.
     */
    boolean isConfirmExit();

    int getDaysSinceStart();

    boolean isDetectProblematicDevice();

    boolean isColorBlindMode();

    boolean isExtensionsEnabled();

    /**
     * Complements setUpdateNotificationShowsCount, which assigns the count directly.
     */
    void incrementUpdateNotificationShowsCount();

    void updateLastUpdateCheckTime();

    Set<String> getForeverDismissedSnacks();

    /**
     * Returns a boxed Boolean. Assigning a null result to a boolean throws NullPointerException on
     * unboxing.
     */
    Boolean isIntegrationEnabled();

    /**
     * The matching option KEY_PRE_ACTIVATED_LICENSE_KEY is built with exportable false, unlike
     * KEY_PREMIUM_LICENSE_KEY used by getLicenseKey.
     */
    String getPreActivatedLicenseKey();

    Theme getTheme();

    TimeInterval getStatsTimeInterval();

    NetworkType getStatsNetworkType();

    int getWidgetAlpha();

    /**
     * The matching option KEY_WHITE_LIST_SIZE is built with exportable false, unlike the whitelist
     * string itself.
     */
    int getWhiteListSize();

    /**
     * The matching option KEY_USER_FILTER_SIZE is built with exportable false, unlike the user
     * rules string itself.
     */
    int getUserFilterSize();

    String getUserSslBlackList();

    String getUserSslWhiteListDiff();

    AppManagementSortOrder getAppsManagementSortOrder();

    boolean isDnsUserFilterEnabled();

    boolean isWhitelistEnabled();

    boolean isUserAgreementAccepted();

    boolean isCrashReportingEnabled();

    boolean isEventsLoggingEnabled();

    int getUpdateNotificationShowsCount();

    boolean isAutomationEnabled();

    boolean isAutomationToastEnabled();

    String getAutomationPassword();

    StealthModeProtectionLevel getStealthModeProtectionLevel();

    boolean isStealthModeEnabled();

    boolean isHideSearchQuery();

    boolean isSendDoNotTrackHeader();

    boolean isDisableCacheThirdPartyRequest();

    boolean isBlockWebRtc();

    boolean isBlockPush();

    void setWatchdogInterval(int interval);

    /**
     * Takes a boxed Integer, while getProxyPort returns a primitive int.
     */
    void setProxyPort(Integer port);

    void setUserRulesString(String userRules);

    void setDnsServers(List<DnsServer> dnsServers);

    void setDisabledUserRules(Set<String> rules);

    void setAutomaticUpdatesEnabled(boolean enabled);

    boolean isAutomaticUpdatesEnabled();

    boolean isShowReleaseNotes();

    void markReleaseNotesShown();

    void setWidgetAlpha(int alpha);

    /**
     * Both this setter and getLogLevel use the boxed Integer type, unlike the other numeric
     * settings here.
     */
    void setLogLevel(Integer logLevel);

    void setDnsUserRulesString(String dnsUserRules);

    void setFilters(List<Filter> filters);

    void setDnsDisabledUserRules(Set<String> rules);

    void setUpdateOverWifi(boolean updateOverWifi);

    boolean isUpdateOverWifi();

    void setWhitelistSize(int size);

    void setLicenseKey(String licenseKey);

    void setDnsFilters(List<DnsFilter> dnsFilters);

    void setDisabledWhitelistRules(Set<String> rules);

    void setMalwareFilterEnabled(boolean enabled);

    /**
     * The matching option KEY_MALWARE_FILTER uses the key string
     * "phishing_malware_filter_enabled".
     */
    boolean isMalwareFilterEnabled();

    /**
     * Adds the given value to the DNS user filter size.
     *
     * @return resulting size
     */
    int addDnsUserFilterSize(int delta);

    void setWebmasterId(String webmasterId);

    void setSendAnonymousStatistics(boolean enabled);

    /**
     * Its option string is "help_browsing_security_enabled", which does not resemble the method or
     * constant name.
     */
    boolean isSendAnonymousStatistics();

    Set<FilterGroup> getEnabledFilterGroups();

    void setUserRulesSize(int size);

    void setAppLanguage(String language);

    void setPremium(boolean premium);

    String getWhitelist();

    /**
     * Assigns the count directly; incrementUpdateNotificationShowsCount is the step-by-one form.
     */
    void setUpdateNotificationShowsCount(int count);

    void setLastImportUrl(String url);

    void setTrialLicense(boolean trialLicense);

    String getUserRules();

    void setThirdPartyCookieValue(int value);

    void setHttpsCaKey(String caKey);

    void setFilterAppsTraffic(boolean filterAppsTraffic);

    String getDnsUserRulesString();

    void setFirstPartyCookieValue(int value);

    void setPreActivatedLicenseKey(String licenseKey);

    void setAutomaticProxySetup(boolean automatic);

    Set<String> getDisabledUserRules();

    void setPromoShownDays(int value);

    void setHttpsBlacklist(String blackList);

    void setOnboardingNeeded(boolean needed);

    Set<String> getDnsDisabledUserRules();

    void setHttpsWhitelist(String whiteListDiff);

    void setFirewallEnabled(boolean enabled);

    Set<String> getDisabledWhitelistRules();

    void setAutomationPassword(String password);

    void setHttpsFilterEv(boolean filterEv);

    void setReferer(String referer);

    void setFilteringLogEnabled(boolean enabled);

    boolean isLicenseActive();

    void setUserAgent(String userAgent);

    void setPremiumChecked(boolean checked);

    boolean isTrialActive();

    /**
     * Returns a Date, while the matching option key is declared with Long.class.
     */
    Date getPremiumExpirationDate();

    void setIpAddress(String ipAddress);

    void setLicenseNotificationDisabled(boolean shown);

    /**
     * The matching option KEY_PREMIUM_LICENSE_KEY is built with only a key string, so isExportable
     * returns true for it.
     */
    String getLicenseKey();

    void addForeverDismissedSnack(String snack);

    void setDnsFilteringEnabled(boolean enabled);

    boolean isProxyMode();

    boolean isVpnMode();

    void setDnsStatisticsEnabled(boolean enabled);

    void setUserFilterEnabled(boolean enabled);

    boolean isFilterAppsTraffic();

    void setOutboundProxyEnabled(boolean enabled);

    boolean isAutomaticProxySetup();

    /**
     * Returns a primitive int, while setProxyPort takes an Integer.
     */
    int getProxyPort();

    void setOutboundProxyNotification(boolean enabled);

    /**
     * The matching option KEY_WEBMASTER_ID is built with exportable false.
     */
    String getWebmasterId();

    void setOutboundProxyNotificationLow(boolean enabled);

    /**
     * Returns a boxed Integer. Unboxing a null result throws NullPointerException.
     */
    Integer getLogLevel();

    void setDnsUserFilterEnabled(boolean enabled);

    String getLanguage();

    void setWhitelistEnabled(boolean enabled);

    FilteringQuality getFilteringQuality();

    void setUserAgreementAccepted(boolean accepted);

    /**
     * The matching option KEY_LAST_PROTECTION_STATUS uses the key string
     * "last_service_protection_status" and is built with exportable false.
     */
    ProtectionService.ProtectionStatus getProtectionStatus();

    void setCrashReportingEnabled(boolean enabled);

    /**
     * The matching option KEY_LAST_PAUSE_REASON uses "last_service_pause_reason" and is built with
     * exportable false.
     */
    ProtectionService.PauseReason getLastPauseReason();

    void setEventsLoggingEnabled(boolean enabled);

    boolean isConnectionCheckEnabled();

    boolean isAssistantEnabled();

    /**
     * @return whether the outbound proxy disconnect notification was shown, null if never stored
     */
    Boolean getDisconnectNotificationShown();

    void setUserscriptsEnabled(boolean enabled);
}
