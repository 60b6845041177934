/*
 * Stores and reads every app setting in the default SharedPreferences, one getter and setter pair
 * per value, nearly all going through private helpers that turn an Options constant into its key
 * string. Writes use apply(), so each change is visible in memory at once and reaches disk in the
 * background. A few methods put two values in one editor so they are committed together. When a
 * key is absent, a read falls back to a default chosen per setting, and the enum, code and JSON
 * readers also fall back when the stored form no longer matches. Lists are parsed and sorted again
 * on each read, so callers such as FilterGroupService get fresh mutable copies they may edit and
 * hand back to the matching setter.
 */
package com.torlanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.HttpsMitmMode;
import com.torlanex.android.filtering.commons.LogLevel;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.enums.AutoUpdatePeriod;
import com.torlanex.android.model.enums.NotificationIconType;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.model.enums.TimeInterval;
import com.torlanex.android.model.enums.UpdateChannel;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.ui.other.AppManagementSortOrder;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.torlanex.android.service.PreferencesService.Options.*;

/**
 * {@link PreferencesService} over the default SharedPreferences. Each value is stored under its
 * {@link Options} key string with the type {@code SettingKeys} registers for it: enums without a
 * code by ordinal, enums with a code by code, object lists as a string set of JSON entries (the
 * form settings export and UpgradeHelper read), the selected DNS server as one JSON string.
 */
public class PreferencesServiceImpl implements PreferencesService {

    /**
     * Only fromJson logs, and only when stored JSON fails to parse.
     */
    private static final Logger log = LoggerFactory.getLogger(PreferencesServiceImpl.class);

    /** Keys of values that have no {@link Options} constant. */
    private static final String KEY_PREMIUM_CHECKED = "application_premium_checked";
    /**
     * Written by updateLastUpdateCheckTime with the current wall-clock time in milliseconds.
     */
    private static final String KEY_LAST_UPDATE_CHECK_TIME = "last_update_check_time";
    /**
     * These plain keys are passed to prefs as they are, without the toString() call the Options
     * helpers make.
     */
    private static final String KEY_CONNECTION_CHECK_ENABLED = "connection_check_enabled";
    private static final String KEY_ASSISTANT_ENABLED = "assistant_enabled";
    private static final String KEY_DISCONNECT_NOTIFICATION_SHOWN = "disconnect_notification_shown";

    /**
     * With unknown properties ignored, a stored JSON entry that has fields its class lacks still
     * parses; only the fields the class knows are filled.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The app's default preferences file, so any other code that opens the default preferences
     * reads and writes the same keys.
     */
    private final SharedPreferences prefs;

    public PreferencesServiceImpl(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ---- storage helpers ----

    private boolean getBoolean(Options key, boolean defaultValue) {
        // Each helper builds the key with key.toString(), so the stored key is whatever that
        // method returns; if it changes, values written earlier are no longer found.
        return prefs.getBoolean(key.toString(), defaultValue);
    }

    private void putBoolean(Options key, boolean value) {
        // apply() updates the in-memory values right away and writes to disk asynchronously, so a
        // get just after a put already sees the new value.
        prefs.edit().putBoolean(key.toString(), value).apply();
    }

    private int getInt(Options key, int defaultValue) {
        // SharedPreferences throws ClassCastException when a key holds a value of another type, so
        // each key must keep one type across all the getters and setters that touch it.
        return prefs.getInt(key.toString(), defaultValue);
    }

    private void putInt(Options key, int value) {
        prefs.edit().putInt(key.toString(), value).apply();
    }

    private long getLong(Options key, long defaultValue) {
        return prefs.getLong(key.toString(), defaultValue);
    }

    private void putLong(Options key, long value) {
        prefs.edit().putLong(key.toString(), value).apply();
    }

    private String getString(Options key, String defaultValue) {
        return prefs.getString(key.toString(), defaultValue);
    }

    /** A null value removes the key. */
    private void putString(Options key, String value) {
        // A null string clears the key, which is how setLastImportUrl(null) or
        // setSelectedDnsServer(null) make their getters return the default again.
        prefs.edit().putString(key.toString(), value).apply();
    }

    /** @return a mutable copy of the stored set, empty when unset */
    private Set<String> getStringSet(Options key) {
        // The set that SharedPreferences returns must not be modified, so it is copied; callers
        // such as addForeverDismissedSnack can then add to the copy and store it back.
        return new HashSet<>(prefs.getStringSet(key.toString(), new HashSet<>()));
    }

    /** A null set removes the key. */
    private void putStringSet(Options key, Set<String> value) {
        // Copying before storing means later edits the caller makes to its own set do not reach
        // the pending value.
        prefs.edit().putStringSet(key.toString(), value == null ? null : new HashSet<>(value)).apply();
    }

    /** The ordinal of an enum stored as int, or the default when unset or out of range. */
    private <E extends Enum<E>> E getEnum(Options key, Class<E> type, E defaultValue) {
        // Enums read here are stored by ordinal, so reordering or inserting constants changes what
        // values stored earlier read back as.
        E[] values = type.getEnumConstants();
        // -1 stands for an unset key and is never a valid ordinal, so an unset key always falls to
        // the default.
        int ordinal = prefs.getInt(key.toString(), -1);
        // Example: for an enum with three constants, a stored 2 gives the third constant, while -1
        // or a stored 3 gives the default.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : defaultValue;
    }

    /** A null value removes the key. */
    private void putEnum(Options key, Enum<?> value) {
        // Without a key, getEnum reads -1 and returns its default.
        if (value == null) {
            remove(key.toString());
        } else {
            putInt(key, value.ordinal());
        }
    }

    private void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * writeValueAsString produces the text that getJsonList and getSelectedDnsServer later read
     * back with fromJson.
     */
    private String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            // Failing to serialize becomes an unchecked exception, so putJsonList and
            // setSelectedDnsServer stop before they write anything.
            throw new IllegalArgumentException("Cannot serialize " + value, e);
        }
    }

    /** @return the parsed value, or null when the text is null or not valid JSON of the type */
    private <T> T fromJson(String json, Class<T> type) {
        // An absent key reads as null here without logging a warning.
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            // Both the type and the stored text are logged with the exception; the null return
            // lets getJsonList skip the entry and getSelectedDnsServer fall back to the system
            // DNS.
            log.warn("Cannot parse {} from stored JSON {}\n", type.getSimpleName(), json, e);
            return null;
        }
    }

    /** Reads a string set of JSON entries; entries that do not parse are skipped. */
    private <T> List<T> getJsonList(Options key, Class<T> type) {
        // The entries come from a HashSet, so this list is in no set order; getFilters,
        // getDnsFilters and getDnsServers sort it afterwards, and getOutboundProxyList returns it
        // as it comes.
        List<T> list = new ArrayList<>();
        for (String json : getStringSet(key)) {
            // An entry that fails to parse is logged and dropped, so the returned list can be
            // shorter than the stored set.
            T item = fromJson(json, type);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /** Stores a list as a string set of JSON entries; null removes the key. */
    private void putJsonList(Options key, List<?> list) {
        // Null stays null so that putStringSet removes the key, and an empty list is stored as an
        // empty set.
        Set<String> set = null;
        if (list != null) {
            set = new HashSet<>();
            for (Object item : list) {
                // Equal JSON texts merge in the set, so two items that serialize identically are
                // stored once and read back as a single item.
                set.add(toJson(item));
            }
        }
        putStringSet(key, set);
    }

    // ---- general ----

    @Override
    public void clear() {
        // Removes every key in the file, the plain-string ones included, so every getter then
        // returns its default: for example onboarding is needed again and the proxy port is 8080.
        prefs.edit().clear().apply();
    }

    @Override
    public boolean isOnboardingNeeded() {
        // Defaults to true, so a fresh install, or storage just cleared, asks for onboarding.
        return getBoolean(KEY_ONBOARDING_NEEDED, true);
    }

    @Override
    public void setOnboardingNeeded(boolean needed) {
        putBoolean(KEY_ONBOARDING_NEEDED, needed);
    }

    @Override
    public boolean isAutostartEnabled() {
        return getBoolean(KEY_AUTOSTART, false);
    }

    @Override
    public void setAutostart(boolean autostart) {
        putBoolean(KEY_AUTOSTART, autostart);
    }

    @Override
    public boolean isConnectionCheckEnabled() {
        // A plain key read with a default of true; this class has no setter for it.
        return prefs.getBoolean(KEY_CONNECTION_CHECK_ENABLED, true);
    }

    @Override
    public String getLanguage() {
        // The default is the device language at the time of the call and is not stored, so the
        // result follows the system locale until setAppLanguage runs; FilterServiceImpl.setLocale
        // writes through that setter.
        return getString(KEY_APP_LANGUAGE, Locale.getDefault().getLanguage());
    }

    @Override
    public void setAppLanguage(String language) {
        putString(KEY_APP_LANGUAGE, language);
    }

    @Override
    public Theme getTheme() {
        // An ordinal read through getEnum, so an unset or out-of-range value gives LIGHT.
        return getEnum(KEY_THEME, Theme.class, Theme.LIGHT);
    }

    @Override
    public void setTheme(Theme theme) {
        putEnum(KEY_THEME, theme);
    }

    @Override
    public int getWidgetAlpha() {
        // 255 is the top of Android's 0 to 255 alpha range, so the default is fully opaque.
        return getInt(KEY_WIDGET_ALPHA, 255);
    }

    @Override
    public void setWidgetAlpha(int alpha) {
        putInt(KEY_WIDGET_ALPHA, alpha);
    }

    @Override
    public boolean isColorBlindMode() {
        return getBoolean(KEY_COLOR_BLIND_MODE, false);
    }

    @Override
    public boolean isConfirmExit() {
        return getBoolean(KEY_CONFIRM_EXIT, true);
    }

    @Override
    public void setConfirmExit(boolean confirmExit) {
        putBoolean(KEY_CONFIRM_EXIT, confirmExit);
    }

    @Override
    public boolean isDetectProblematicDevice() {
        return getBoolean(KEY_DETECT_PROBLEMATIC_DEVICE, true);
    }

    @Override
    public Set<String> getForeverDismissedSnacks() {
        return getStringSet(KEY_FOREVER_DISMISSED_SNACKS);
    }

    @Override
    public void addForeverDismissedSnack(String snack) {
        // Works on the copy from getStringSet, so adding a snack already present leaves the stored
        // set unchanged.
        Set<String> snacks = getForeverDismissedSnacks();
        snacks.add(snack);
        putStringSet(KEY_FOREVER_DISMISSED_SNACKS, snacks);
    }

    @Override
    public boolean isShowReleaseNotes() {
        return getBoolean(KEY_SHOW_RELEASE_NOTES, false);
    }

    @Override
    public void markReleaseNotesShown() {
        // Writing false makes isShowReleaseNotes return false until the key is set to true again.
        putBoolean(KEY_SHOW_RELEASE_NOTES, false);
    }

    @Override
    public boolean isUserAgreementAccepted() {
        return getBoolean(KEY_USER_AGREEMENT, false);
    }

    @Override
    public void setUserAgreementAccepted(boolean accepted) {
        putBoolean(KEY_USER_AGREEMENT, accepted);
    }

    @Override
    public boolean isCrashReportingEnabled() {
        return getBoolean(KEY_CRASH_REPORTING, false);
    }

    @Override
    public void setCrashReportingEnabled(boolean enabled) {
        putBoolean(KEY_CRASH_REPORTING, enabled);
    }

    @Override
    public boolean isEventsLoggingEnabled() {
        return getBoolean(KEY_EVENTS, false);
    }

    @Override
    public void setEventsLoggingEnabled(boolean enabled) {
        putBoolean(KEY_EVENTS, enabled);
    }

    @Override
    public boolean isSendAnonymousStatistics() {
        return getBoolean(KEY_SEND_ANONYMOUS_STATISTICS, false);
    }

    @Override
    public void setSendAnonymousStatistics(boolean enabled) {
        putBoolean(KEY_SEND_ANONYMOUS_STATISTICS, enabled);
    }

    @Override
    public Integer getLogLevel() {
        // Stored as an int code; without a key the code of LogLevel.DEFAULT is returned, boxed.
        return getInt(KEY_LOG_LEVEL, LogLevel.DEFAULT.getCode());
    }

    @Override
    public void setLogLevel(Integer logLevel) {
        if (logLevel == null) {
            // Removing the key, instead of storing some value, brings getLogLevel back to
            // LogLevel.DEFAULT.
            remove(KEY_LOG_LEVEL.toString());
        } else {
            putInt(KEY_LOG_LEVEL, logLevel);
        }
    }

    @Override
    public String getLastImportUrl() {
        return getString(KEY_LAST_IMPORT_URL, null);
    }

    @Override
    public void setLastImportUrl(String url) {
        putString(KEY_LAST_IMPORT_URL, url);
    }

    @Override
    public AppManagementSortOrder getAppsManagementSortOrder() {
        // Ordinal storage through getEnum; an unset or out-of-range value gives NAME.
        return getEnum(KEY_APPS_MANAGEMENT_SORT_ORDER, AppManagementSortOrder.class, AppManagementSortOrder.NAME);
    }

    @Override
    public void setAppsManagementSortOrder(AppManagementSortOrder order) {
        putEnum(KEY_APPS_MANAGEMENT_SORT_ORDER, order);
    }

    @Override
    public TimeInterval getStatsTimeInterval() {
        return getEnum(KEY_STATS_TIME_INTERVAL, TimeInterval.class, TimeInterval.SEVEN_DAYS);
    }

    @Override
    public void setStatsTimeInterval(TimeInterval interval) {
        putEnum(KEY_STATS_TIME_INTERVAL, interval);
    }

    @Override
    public NetworkType getStatsNetworkType() {
        // Stored as NetworkType.getInt() and mapped back through fromInt; without a key the code
        // of ANY is used.
        return NetworkType.fromInt(getInt(KEY_STATS_NETWORK_TYPE, NetworkType.ANY.getInt()));
    }

    @Override
    public void setStatsNetworkType(NetworkType type) {
        // type must not be null, since its int code is read before anything is stored.
        putInt(KEY_STATS_NETWORK_TYPE, type.getInt());
    }

    // ---- notifications ----

    @Override
    public int getNotificationIconCode() {
        // Holds the icon type's code, not its ordinal; with no key it holds the code of
        // NotificationIconType.DEFAULT.
        return getInt(KEY_NOTIFICATION_TYPE, NotificationIconType.DEFAULT.getCode());
    }

    @Override
    public void setNotificationIconCode(int notificationType) {
        putInt(KEY_NOTIFICATION_TYPE, notificationType);
    }

    @Override
    public boolean isAppConflictEnabled(AppConflictService.AppConflictType conflictType) {
        // Each conflict type gets its own key by formatting its enum name into the Options key
        // pattern, default true; renaming a constant loses the flag stored for it.
        return prefs.getBoolean(String.format(KEY_APP_CONFLICT_NOTIFICATION_FORMAT.toString(), conflictType.name()), true);
    }

    @Override
    public boolean isAssistantEnabled() {
        return prefs.getBoolean(KEY_ASSISTANT_ENABLED, false);
    }

    @Override
    public int getUpdateNotificationShowsCount() {
        return getInt(KEY_UPDATE_NOTIFICATION_SHOWS_COUNT, 0);
    }

    @Override
    public void setUpdateNotificationShowsCount(int count) {
        putInt(KEY_UPDATE_NOTIFICATION_SHOWS_COUNT, count);
    }

    @Override
    public void incrementUpdateNotificationShowsCount() {
        // Reads and then writes through two separate calls: a stored 2 becomes 3, and an unset
        // count becomes 1.
        setUpdateNotificationShowsCount(getUpdateNotificationShowsCount() + 1);
    }

    @Override
    public int getDaysSinceStart() {
        // Reads the same key that setPromoShownDays writes, 0 when unset.
        return getInt(KEY_LAST_PROMO_NOTIFICATION_MESSAGE_SHOWN, 0);
    }

    @Override
    public void setPromoShownDays(int value) {
        putInt(KEY_LAST_PROMO_NOTIFICATION_MESSAGE_SHOWN, value);
    }

    // ---- licence ----

    @Override
    public boolean isLicenseActive() {
        return getBoolean(KEY_PREMIUM, false);
    }

    @Override
    public void setPremium(boolean premium) {
        putBoolean(KEY_PREMIUM, premium);
    }

    @Override
    public boolean isPremiumChecked() {
        // Uses a plain key, so clear() removes it even though it has no Options constant.
        return prefs.getBoolean(KEY_PREMIUM_CHECKED, false);
    }

    @Override
    public void setPremiumChecked(boolean checked) {
        prefs.edit().putBoolean(KEY_PREMIUM_CHECKED, checked).apply();
    }

    @Override
    public boolean isTrialActive() {
        return getBoolean(KEY_TRIAL_LICENSE, false);
    }

    @Override
    public void setTrialLicense(boolean trialLicense) {
        putBoolean(KEY_TRIAL_LICENSE, trialLicense);
    }

    @Override
    public boolean isTrialAvailable() {
        return getBoolean(KEY_TRIAL_AVAILABLE, true);
    }

    @Override
    public void setTrialAvailable(boolean available) {
        putBoolean(KEY_TRIAL_AVAILABLE, available);
    }

    @Override
    public Date getPremiumExpirationDate() {
        // -1 marks an unset key.
        long time = getLong(KEY_PREMIUM_EXPIRATION_DATE, -1);
        // Any negative stored time reads as null, while 0 reads as the start of the epoch.
        return time < 0 ? null : new Date(time);
    }

    @Override
    public void setPremiumExpirationDate(Date date) {
        if (date == null) {
            // Removing the key makes getPremiumExpirationDate return null.
            remove(KEY_PREMIUM_EXPIRATION_DATE.toString());
        } else {
            putLong(KEY_PREMIUM_EXPIRATION_DATE, date.getTime());
        }
    }

    @Override
    public String getLicenseKey() {
        return getString(KEY_PREMIUM_LICENSE_KEY, null);
    }

    @Override
    public void setLicenseKey(String licenseKey) {
        putString(KEY_PREMIUM_LICENSE_KEY, licenseKey);
    }

    @Override
    public String getPreActivatedLicenseKey() {
        return getString(KEY_PRE_ACTIVATED_LICENSE_KEY, null);
    }

    @Override
    public void setPreActivatedLicenseKey(String licenseKey) {
        putString(KEY_PRE_ACTIVATED_LICENSE_KEY, licenseKey);
    }

    @Override
    public long getLastLicenseNotificationTime() {
        return getLong(KEY_LAST_LICENSE_NOTIFICATION_TIME, 0);
    }

    @Override
    public void setLastLicenseNotificationTime(long time) {
        putLong(KEY_LAST_LICENSE_NOTIFICATION_TIME, time);
    }

    @Override
    public boolean isLicenseNotificationDisabled() {
        return getBoolean(KEY_LAST_LICENSE_NOTIFICATION_SHOWN, false);
    }

    @Override
    public void setLicenseNotificationDisabled(boolean shown) {
        putBoolean(KEY_LAST_LICENSE_NOTIFICATION_SHOWN, shown);
    }

    @Override
    public String getWebmasterId() {
        return getString(KEY_WEBMASTER_ID, null);
    }

    @Override
    public void setWebmasterId(String webmasterId) {
        putString(KEY_WEBMASTER_ID, webmasterId);
    }

    // ---- protection ----

    @Override
    public ProtectionService.ProtectionStatus getProtectionStatus() {
        // The status is stored by enum name, not ordinal, so reordering ProtectionStatus constants
        // leaves stored values valid.
        String name = getString(KEY_LAST_PROTECTION_STATUS, null);
        // An unset key reads as STOPPED; a stored name goes through valueOf, which throws
        // IllegalArgumentException if no constant has that name.
        return name == null ? ProtectionService.ProtectionStatus.STOPPED : ProtectionService.ProtectionStatus.valueOf(name);
    }

    @Override
    public void setLastProtectionStatus(ProtectionService.ProtectionStatus status) {
        // A null status removes the key, so the next read gives STOPPED.
        putString(KEY_LAST_PROTECTION_STATUS, status == null ? null : status.name());
    }

    /**
     * @return reason of the last pause, null when protection was not paused since the reason was
     * last cleared
     */
    @Override
    public ProtectionService.PauseReason getLastPauseReason() {
        String name = getString(KEY_LAST_PAUSE_REASON, null);
        // Like the status, stored by name: an unknown name makes valueOf throw, and an unset key
        // gives null.
        return name == null ? null : ProtectionService.PauseReason.valueOf(name);
    }

    @Override
    public void setLastPauseReason(ProtectionService.PauseReason reason) {
        // Passing null clears the reason so the getter returns null.
        putString(KEY_LAST_PAUSE_REASON, reason == null ? null : reason.name());
    }

    @Override
    public boolean isProxyMode() {
        return getBoolean(KEY_SERVICE_MODE, false);
    }

    @Override
    public boolean isVpnMode() {
        // Not stored on its own but derived from the proxy flag, so setProxyMode(false) means VPN
        // mode and the two modes can never both be true.
        return !isProxyMode();
    }

    @Override
    public void setProxyMode(boolean proxyMode) {
        putBoolean(KEY_SERVICE_MODE, proxyMode);
    }

    @Override
    public boolean isAutomaticProxySetup() {
        return getBoolean(KEY_PROXY_SETUP_MODE, false);
    }

    @Override
    public void setAutomaticProxySetup(boolean automatic) {
        putBoolean(KEY_PROXY_SETUP_MODE, automatic);
    }

    @Override
    public int getProxyPort() {
        // 8080 when the port is unset or was cleared with setProxyPort(null).
        return getInt(KEY_PROXY_PORT, 8080);
    }

    @Override
    public void setProxyPort(Integer port) {
        if (port == null) {
            remove(KEY_PROXY_PORT.toString());
        } else {
            putInt(KEY_PROXY_PORT, port);
        }
    }

    @Override
    public int getWatchdogInterval() {
        return getInt(KEY_WATCHDOG_INTERVAL, 0);
    }

    @Override
    public void setWatchdogInterval(int interval) {
        putInt(KEY_WATCHDOG_INTERVAL, interval);
    }

    @Override
    public boolean isFilterAppsTraffic() {
        // Defaults to true; FilterServiceImpl.isFilteringEnabled returns this value unchanged.
        return getBoolean(KEY_FILTER_APPS_TRAFFIC, true);
    }

    @Override
    public void setFilterAppsTraffic(boolean filterAppsTraffic) {
        putBoolean(KEY_FILTER_APPS_TRAFFIC, filterAppsTraffic);
    }

    @Override
    public boolean isFirewallEnabled() {
        return getBoolean(KEY_FIREWALL_ENABLED, false);
    }

    @Override
    public void setFirewallEnabled(boolean enabled) {
        putBoolean(KEY_FIREWALL_ENABLED, enabled);
    }

    @Override
    public boolean isFilteringLogEnabled() {
        return getBoolean(KEY_FILTERING_LOG_ENABLED, false);
    }

    @Override
    public void setFilteringLogEnabled(boolean enabled) {
        putBoolean(KEY_FILTERING_LOG_ENABLED, enabled);
    }

    @Override
    public Boolean isIntegrationEnabled() {
        String key = KEY_INTEGRATION_ENABLED.toString();
        // Three-valued: null when the key was never written or was cleared, so a caller can tell
        // "not decided" from an explicit false.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    @Override
    public void setIntegrationEnabled(Boolean enabled) {
        if (enabled == null) {
            // null removes the key so that isIntegrationEnabled returns null again.
            remove(KEY_INTEGRATION_ENABLED.toString());
        } else {
            putBoolean(KEY_INTEGRATION_ENABLED, enabled);
        }
    }

    // ---- automation ----

    @Override
    public boolean isAutomationEnabled() {
        return getBoolean(KEY_AUTOMATION_ENABLED, false);
    }

    @Override
    public void setAutomationEnabled(boolean enabled) {
        putBoolean(KEY_AUTOMATION_ENABLED, enabled);
    }

    @Override
    public boolean isAutomationToastEnabled() {
        return getBoolean(KEY_AUTOMATION_TOAST_ENABLED, true);
    }

    @Override
    public void setAutomationToastEnabled(boolean enabled) {
        putBoolean(KEY_AUTOMATION_TOAST_ENABLED, enabled);
    }

    @Override
    public String getAutomationPassword() {
        return getString(KEY_AUTOMATION_PASSWORD, null);
    }

    @Override
    public void setAutomationPassword(String password) {
        putString(KEY_AUTOMATION_PASSWORD, password);
    }

    // ---- updates ----

    @Override
    public boolean isAutomaticUpdatesEnabled() {
        return getBoolean(KEY_ENABLE_AUTOMATIC_UPDATES, true);
    }

    @Override
    public void setAutomaticUpdatesEnabled(boolean enabled) {
        putBoolean(KEY_ENABLE_AUTOMATIC_UPDATES, enabled);
    }

    @Override
    public boolean isUpdateOverWifi() {
        return getBoolean(KEY_UPDATE_OVER_WIFI, false);
    }

    @Override
    public void setUpdateOverWifi(boolean updateOverWifi) {
        putBoolean(KEY_UPDATE_OVER_WIFI, updateOverWifi);
    }

    @Override
    public AutoUpdatePeriod getAutoUpdatePeriod() {
        // Ordinal storage through getEnum; an unset or out-of-range value gives ONE_DAY.
        return getEnum(KEY_AUTO_UPDATE_PERIOD, AutoUpdatePeriod.class, AutoUpdatePeriod.ONE_DAY);
    }

    @Override
    public void setAutoUpdatePeriod(AutoUpdatePeriod period) {
        putEnum(KEY_AUTO_UPDATE_PERIOD, period);
    }

    @Override
    public UpdateChannel getUpdateChannel() {
        // Ordinal storage through getEnum; an unset or out-of-range value gives RELEASE.
        return getEnum(KEY_UPDATE_CHANNEL, UpdateChannel.class, UpdateChannel.RELEASE);
    }

    @Override
    public void setUpdateChannel(UpdateChannel channel) {
        putEnum(KEY_UPDATE_CHANNEL, channel);
    }

    @Override
    public void updateLastUpdateCheckTime() {
        // Stores wall-clock milliseconds under a plain key; this class only writes this value.
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    // ---- filters and rules ----

    @Override
    public FilteringQuality getFilteringQuality() {
        // The default passed in is FULL's own code, so an unset key maps to FULL through
        // getByCode.
        FilteringQuality quality = FilteringQuality.getByCode(getInt(KEY_FILTERING_QUALITY, FilteringQuality.FULL.getCode()));
        // A stored code that getByCode cannot match also falls back to FULL.
        return quality == null ? FilteringQuality.FULL : quality;
    }

    @Override
    public void setFilteringQuality(FilteringQuality quality) {
        // quality must not be null, since its code is read before anything is stored.
        putInt(KEY_FILTERING_QUALITY, quality.getCode());
    }

    @Override
    public boolean isMalwareFilterEnabled() {
        return getBoolean(KEY_MALWARE_FILTER, true);
    }

    @Override
    public void setMalwareFilterEnabled(boolean enabled) {
        putBoolean(KEY_MALWARE_FILTER, enabled);
    }

    /**
     * @return a mutable list of the stored filters, ordered by display order then id
     */
    @Override
    public List<Filter> getFilters() {
        // Unparseable entries are already dropped; FilterGroupService edits these objects and
        // writes them back through setFilters.
        List<Filter> filters = getJsonList(KEY_FILTER_LIST, Filter.class);
        // Example: filters with (display order, id) of (2,5), (1,9) and (1,3) come out as (1,3),
        // (1,9), (2,5).
        filters.sort(Comparator.comparingInt(Filter::getDisplayOrder).thenComparingInt(Filter::getFilterId));
        return filters;
    }

    @Override
    public void setFilters(List<Filter> filters) {
        // Replaces the whole stored set; FilterGroupService.setFilterEnabled hands back the full
        // list it got from getFilters after changing one filter's flag in it.
        putJsonList(KEY_FILTER_LIST, filters);
    }

    /**
     * Drops the stored filters and enabled groups, so the defaults apply again.
     */
    @Override
    public void resetFilters() {
        // One editor removes both keys, so the two are dropped together, and afterwards getFilters
        // returns an empty list and getEnabledFilterGroups an empty set.
        prefs.edit().remove(KEY_FILTER_LIST.toString()).remove(KEY_FILTER_GROUP.toString()).apply();
    }

    /**
     * @return a mutable set of the enabled groups; stored names that no group has are skipped
     */
    @Override
    public Set<FilterGroup> getEnabledFilterGroups() {
        Set<FilterGroup> groups = new HashSet<>();
        for (String name : getStringSet(KEY_FILTER_GROUP)) {
            // The round trip depends on findByName resolving the name() strings that
            // setEnabledFilterGroups writes.
            FilterGroup group = FilterGroup.findByName(name);
            // A stored name that findByName cannot resolve is skipped rather than failing the
            // whole read.
            if (group != null) {
                groups.add(group);
            }
        }
        // FilterGroupService.setGroupEnabled adds or removes a group in this mutable set and
        // writes it back only when that changed it.
        return groups;
    }

    @Override
    public void setEnabledFilterGroups(Set<FilterGroup> filterGroups) {
        Set<String> names = new HashSet<>();
        // filterGroups must not be null; an empty set is stored as an empty set, not removed.
        for (FilterGroup group : filterGroups) {
            names.add(group.name());
        }
        putStringSet(KEY_FILTER_GROUP, names);
    }

    /**
     * @return a mutable list of the stored DNS filters in their natural order
     */
    @Override
    public List<DnsFilter> getDnsFilters() {
        List<DnsFilter> filters = getJsonList(KEY_DNS_FILTER_LIST, DnsFilter.class);
        // A null comparator means natural ordering, so DnsFilter must implement Comparable or this
        // sort throws ClassCastException.
        filters.sort(null);
        return filters;
    }

    @Override
    public void setDnsFilters(List<DnsFilter> dnsFilters) {
        putJsonList(KEY_DNS_FILTER_LIST, dnsFilters);
    }

    @Override
    public String getUserRules() {
        // The empty-string default lets callers split without checking for null;
        // FilterGroupService.removeUserRule splits this text on CR and LF and joins it back with
        // newlines.
        return getString(KEY_USER_RULES_STRING, "");
    }

    @Override
    public void setUserRulesString(String userRules) {
        putString(KEY_USER_RULES_STRING, userRules);
    }

    @Override
    public String getDnsUserRulesString() {
        return getString(KEY_DNS_USER_RULES_STRING, "");
    }

    @Override
    public void setDnsUserRulesString(String dnsUserRules) {
        putString(KEY_DNS_USER_RULES_STRING, dnsUserRules);
    }

    @Override
    public String getWhitelist() {
        return getString(KEY_WHITELIST_STRING, "");
    }

    @Override
    public void setWhitelistString(String whitelist) {
        putString(KEY_WHITELIST_STRING, whitelist);
    }

    @Override
    public Set<String> getDisabledUserRules() {
        return getStringSet(KEY_DISABLED_USER_RULES);
    }

    @Override
    public void setDisabledUserRules(Set<String> rules) {
        putStringSet(KEY_DISABLED_USER_RULES, rules);
    }

    @Override
    public Set<String> getDnsDisabledUserRules() {
        return getStringSet(KEY_DNS_DISABLED_USER_RULES);
    }

    @Override
    public void setDnsDisabledUserRules(Set<String> rules) {
        putStringSet(KEY_DNS_DISABLED_USER_RULES, rules);
    }

    @Override
    public Set<String> getDisabledWhitelistRules() {
        return getStringSet(KEY_DISABLED_WHITELIST_RULES);
    }

    @Override
    public void setDisabledWhitelistRules(Set<String> rules) {
        putStringSet(KEY_DISABLED_WHITELIST_RULES, rules);
    }

    @Override
    public int getWhiteListSize() {
        // A counter stored apart from the whitelist text and not derived from it, so whoever
        // changes the text must update it too.
        return getInt(KEY_WHITE_LIST_SIZE, 0);
    }

    @Override
    public void setWhitelistSize(int size) {
        putInt(KEY_WHITE_LIST_SIZE, size);
    }

    @Override
    public int getUserFilterSize() {
        // Kept in step by callers; FilterGroupService.removeUserRule writes the rule text and then
        // this count of the remaining lines.
        return getInt(KEY_USER_FILTER_SIZE, 0);
    }

    @Override
    public void setUserRulesSize(int size) {
        putInt(KEY_USER_FILTER_SIZE, size);
    }

    /**
     * synchronized keeps the read and write of one call together against other callers on this
     * instance.
     */
    @Override
    public synchronized int addDnsUserFilterSize(int delta) {
        // Example: a stored 10 with delta -3 stores and returns 7; an unset size counts as 0.
        int size = getInt(KEY_DNS_USER_FILTER_SIZE, 0) + delta;
        putInt(KEY_DNS_USER_FILTER_SIZE, size);
        return size;
    }

    @Override
    public boolean isUserFilterEnabled() {
        return getBoolean(KEY_USER_FILTER_ENABLED, true);
    }

    @Override
    public void setUserFilterEnabled(boolean enabled) {
        putBoolean(KEY_USER_FILTER_ENABLED, enabled);
    }

    @Override
    public boolean isDnsUserFilterEnabled() {
        return getBoolean(KEY_DNS_USER_FILTER_ENABLED, true);
    }

    @Override
    public void setDnsUserFilterEnabled(boolean enabled) {
        putBoolean(KEY_DNS_USER_FILTER_ENABLED, enabled);
    }

    @Override
    public boolean isWhitelistEnabled() {
        return getBoolean(KEY_WHITELIST_ENABLED, true);
    }

    @Override
    public void setWhitelistEnabled(boolean enabled) {
        putBoolean(KEY_WHITELIST_ENABLED, enabled);
    }

    @Override
    public boolean isExtensionsEnabled() {
        // Reads the key that setUserscriptsEnabled writes.
        return getBoolean(KEY_EXTENSIONS_ENABLED, true);
    }

    @Override
    public void setUserscriptsEnabled(boolean enabled) {
        putBoolean(KEY_EXTENSIONS_ENABLED, enabled);
    }

    // ---- HTTPS ----

    @Override
    public HttpsMitmMode getHttpsMitmMode() {
        // Ordinal storage through getEnum; an unset or out-of-range value gives WHITELIST.
        return getEnum(KEY_HTTPS_FILTERING_MODE, HttpsMitmMode.class, HttpsMitmMode.WHITELIST);
    }

    @Override
    public void setHttpsMitmMode(HttpsMitmMode mode) {
        putEnum(KEY_HTTPS_FILTERING_MODE, mode);
    }

    @Override
    public String getHttpsCaKey() {
        return getString(KEY_HTTPS_CA_KEY, null);
    }

    @Override
    public void setHttpsCaKey(String caKey) {
        putString(KEY_HTTPS_CA_KEY, caKey);
    }

    @Override
    public boolean isHttpsFilterEv() {
        return getBoolean(KEY_HTTPS_FILTER_EV, false);
    }

    @Override
    public void setHttpsFilterEv(boolean filterEv) {
        putBoolean(KEY_HTTPS_FILTER_EV, filterEv);
    }

    @Override
    public String getUserSslBlackList() {
        return getString(KEY_USER_SSL_BLACK_LIST, "");
    }

    @Override
    public void setHttpsBlacklist(String blackList) {
        putString(KEY_USER_SSL_BLACK_LIST, blackList);
    }

    @Override
    public String getUserSslWhiteListDiff() {
        return getString(KEY_USER_SSL_WHITE_LIST_DIFF, "");
    }

    @Override
    public void setHttpsWhitelist(String whiteListDiff) {
        putString(KEY_USER_SSL_WHITE_LIST_DIFF, whiteListDiff);
    }

    // ---- outbound proxy ----

    @Override
    public boolean isOutboundProxyEnabled() {
        return getBoolean(KEY_OUTBOUND_PROXY_ENABLE, false);
    }

    @Override
    public void setOutboundProxyEnabled(boolean enabled) {
        putBoolean(KEY_OUTBOUND_PROXY_ENABLE, enabled);
    }

    @Override
    public List<FilteringConfiguration> getOutboundProxyList() {
        // Returned in set order, with no sort applied.
        return getJsonList(KEY_OUTBOUND_PROXY_LIST, FilteringConfiguration.class);
    }

    @Override
    public void setOutboundProxyList(List<FilteringConfiguration> proxyList) {
        putJsonList(KEY_OUTBOUND_PROXY_LIST, proxyList);
    }

    @Override
    public boolean isOutboundProxyNotification() {
        return getBoolean(KEY_OUTBOUND_PROXY_NOTIFICATION, true);
    }

    @Override
    public void setOutboundProxyNotification(boolean enabled) {
        putBoolean(KEY_OUTBOUND_PROXY_NOTIFICATION, enabled);
    }

    @Override
    public boolean isProxyNotificationLowPriority() {
        return getBoolean(KEY_OUTBOUND_PROXY_NOTIFICATION_LOW, false);
    }

    @Override
    public void setOutboundProxyNotificationLow(boolean enabled) {
        putBoolean(KEY_OUTBOUND_PROXY_NOTIFICATION_LOW, enabled);
    }

    @Override
    public Boolean getDisconnectNotificationShown() {
        // Three-valued like isIntegrationEnabled: null until the plain key has been written.
        return prefs.contains(KEY_DISCONNECT_NOTIFICATION_SHOWN) ? prefs.getBoolean(KEY_DISCONNECT_NOTIFICATION_SHOWN, false) : null;
    }

    // ---- DNS ----

    @Override
    public boolean isDnsFilteringEnabled() {
        return getBoolean(KEY_DNS_SERVER_ENABLED, false);
    }

    @Override
    public void setDnsFilteringEnabled(boolean enabled) {
        putBoolean(KEY_DNS_SERVER_ENABLED, enabled);
    }

    @Override
    public boolean isDnsStatisticsEnabled() {
        return getBoolean(KEY_DNS_BLOCKING, true);
    }

    @Override
    public void setDnsStatisticsEnabled(boolean enabled) {
        putBoolean(KEY_DNS_BLOCKING, enabled);
    }

    /**
     * @return a mutable list of the custom DNS servers, ordered by id
     */
    @Override
    public List<DnsServer> getDnsServers() {
        // Each entry is one JSON object in the stored set; an entry that fails to parse is left
        // out.
        List<DnsServer> servers = getJsonList(KEY_CUSTOM_DNS_SERVERS_LIST, DnsServer.class);
        // Sorted by id so the list keeps the same order from one read to the next even though the
        // set has none.
        servers.sort(Comparator.comparingInt(DnsServer::getId));
        return servers;
    }

    @Override
    public void setDnsServers(List<DnsServer> dnsServers) {
        putJsonList(KEY_CUSTOM_DNS_SERVERS_LIST, dnsServers);
    }

    /**
     * @return the selected server, null for the system DNS
     */
    @Override
    public DnsServer getSelectedDnsServer() {
        // A missing key and stored text that does not parse both give null, which callers take as
        // the system DNS.
        return fromJson(getString(KEY_DNS_SERVER_INFO, null), DnsServer.class);
    }

    /**
     * @param dnsServer server to select, null for the system DNS
     */
    @Override
    public void setSelectedDnsServer(DnsServer dnsServer) {
        // Null removes the key; a server that cannot be serialized throws before anything is
        // written.
        putString(KEY_DNS_SERVER_INFO, dnsServer == null ? null : toJson(dnsServer));
    }

    @Override
    public long getDnsTotalRequests() {
        return getLong(KEY_DNS_REQUEST_PROCESSED, 0);
    }

    @Override
    public long getDnsBlockedRequests() {
        return getLong(KEY_DNS_REQUEST_BLOCKED, 0);
    }

    @Override
    public void saveDnsStatistics(long processed, long blocked) {
        // Both counters go in one editor so a read never sees a new processed count with an old
        // blocked count from this call.
        prefs.edit()
                .putLong(KEY_DNS_REQUEST_PROCESSED.toString(), processed)
                .putLong(KEY_DNS_REQUEST_BLOCKED.toString(), blocked)
                .apply();
    }

    // ---- stealth mode ----

    @Override
    public boolean isStealthModeEnabled() {
        return getBoolean(KEY_STEALTH_MODE_ENABLED, false);
    }

    @Override
    public void setStealthModeEnabled(boolean enabled) {
        putBoolean(KEY_STEALTH_MODE_ENABLED, enabled);
    }

    @Override
    public StealthModeProtectionLevel getStealthModeProtectionLevel() {
        // -1 is passed when the level is unset.
        StealthModeProtectionLevel level = StealthModeProtectionLevel.getByCode(getInt(KEY_STEALTH_MODE_PROTECTION_LEVEL, -1));
        // LOW is returned whenever getByCode gives null, whether the key is unset or holds an
        // unknown code.
        return level == null ? StealthModeProtectionLevel.LOW : level;
    }

    @Override
    public void setStealthModeProtectionLevel(StealthModeProtectionLevel protectionLevel) {
        // protectionLevel must not be null, since its code is read before anything is stored.
        putInt(KEY_STEALTH_MODE_PROTECTION_LEVEL, protectionLevel.getCode());
    }

    @Override
    public boolean isHideSearchQuery() {
        return getBoolean(KEY_SM_HIDE_SEARCH_QUERY, false);
    }

    @Override
    public void setHideSearchQuery(boolean enabled) {
        putBoolean(KEY_SM_HIDE_SEARCH_QUERY, enabled);
    }

    @Override
    public boolean isSendDoNotTrackHeader() {
        return getBoolean(KEY_SM_SEND_DO_NOT_TRACK_HEADER, false);
    }

    @Override
    public void setSendDoNotTrackHeader(boolean enabled) {
        putBoolean(KEY_SM_SEND_DO_NOT_TRACK_HEADER, enabled);
    }

    @Override
    public boolean isDisableCacheThirdPartyRequest() {
        return getBoolean(KEY_SM_DISABLE_CACHE_THIRD_PARTY_REQUEST, false);
    }

    @Override
    public void setDisableCacheThirdPartyRequest(boolean enabled) {
        putBoolean(KEY_SM_DISABLE_CACHE_THIRD_PARTY_REQUEST, enabled);
    }

    @Override
    public boolean isBlockWebRtc() {
        return getBoolean(KEY_SM_BLOCK_WEB_RTC, false);
    }

    @Override
    public void setBlockWebRtc(boolean enabled) {
        putBoolean(KEY_SM_BLOCK_WEB_RTC, enabled);
    }

    @Override
    public boolean isBlockPush() {
        return getBoolean(KEY_SM_BLOCK_PUSH, false);
    }

    @Override
    public void setBlockPush(boolean enabled) {
        putBoolean(KEY_SM_BLOCK_PUSH, enabled);
    }

    @Override
    public boolean isBlockLocation() {
        return getBoolean(KEY_SM_BLOCK_LOCATION, false);
    }

    @Override
    public void setBlockLocation(boolean enabled) {
        putBoolean(KEY_SM_BLOCK_LOCATION, enabled);
    }

    @Override
    public boolean isRemoveXClientDataHeader() {
        return getBoolean(KEY_SM_REMOVE_X_CLIENT_DATA_HEADER, false);
    }

    @Override
    public void setRemoveXClientDataHeader(boolean enabled) {
        putBoolean(KEY_SM_REMOVE_X_CLIENT_DATA_HEADER, enabled);
    }

    @Override
    public boolean isHideIpAddress() {
        return getBoolean(KEY_SM_HIDE_IP_ADDRESS, false);
    }

    @Override
    public void setHideIpAddress(boolean enabled) {
        putBoolean(KEY_SM_HIDE_IP_ADDRESS, enabled);
    }

    @Override
    public boolean isSelfDestructingThirdPartyCookie() {
        return getBoolean(KEY_SM_THIRD_PARTY_COOKIE, false);
    }

    @Override
    public void setSelfDestructingThirdPartyCookie(boolean enabled) {
        putBoolean(KEY_SM_THIRD_PARTY_COOKIE, enabled);
    }

    @Override
    public boolean isSelfDestructingFirstPartyCookie() {
        return getBoolean(KEY_SM_FIRST_PARTY_COOKIE, false);
    }

    @Override
    public void setSelfDestructingFirstPartyCookie(boolean enabled) {
        putBoolean(KEY_SM_FIRST_PARTY_COOKIE, enabled);
    }

    @Override
    public boolean isHideUserAgent() {
        return getBoolean(KEY_SM_HIDE_USER_AGENT, false);
    }

    @Override
    public void setHideUserAgent(boolean enabled) {
        putBoolean(KEY_SM_HIDE_USER_AGENT, enabled);
    }

    @Override
    public boolean isHideReferer() {
        return getBoolean(KEY_SM_HIDE_REFERER, false);
    }

    @Override
    public void setHideReferer(boolean enabled) {
        putBoolean(KEY_SM_HIDE_REFERER, enabled);
    }

    @Override
    public boolean isDisableAuthorizationThirdPartyRequests() {
        return getBoolean(KEY_SM_DISABLE_AUTHORIZATION_THIRD_PARTY_REQUESTS, false);
    }

    @Override
    public void setDisableAuthorizationThirdPartyRequests(boolean enabled) {
        putBoolean(KEY_SM_DISABLE_AUTHORIZATION_THIRD_PARTY_REQUESTS, enabled);
    }

    /** Cookie lifetimes are in minutes: one hour for third-party, one day for first-party. */
    @Override
    public int getThirdPartyCookieValue() {
        return getInt(KEY_SM_THIRD_PARTY_COOKIE_VALUE, 60);
    }

    @Override
    public void setThirdPartyCookieValue(int value) {
        putInt(KEY_SM_THIRD_PARTY_COOKIE_VALUE, value);
    }

    @Override
    public int getFirstPartyCookieValue() {
        // 1440 minutes is 24 times 60, one day.
        return getInt(KEY_SM_FIRST_PARTY_COOKIE_VALUE, 1440);
    }

    @Override
    public void setFirstPartyCookieValue(int value) {
        putInt(KEY_SM_FIRST_PARTY_COOKIE_VALUE, value);
    }

    @Override
    public void setCookieValues(int thirdPartyCookieValue, int firstPartyCookieValue) {
        // Both lifetimes go in one editor so they are committed together, unlike two separate
        // setter calls.
        prefs.edit()
                .putInt(KEY_SM_THIRD_PARTY_COOKIE_VALUE.toString(), thirdPartyCookieValue)
                .putInt(KEY_SM_FIRST_PARTY_COOKIE_VALUE.toString(), firstPartyCookieValue)
                .apply();
    }

    @Override
    public String getReferer() {
        // null when no custom value has been stored.
        return getString(KEY_SM_REFERER, null);
    }

    @Override
    public void setReferer(String referer) {
        putString(KEY_SM_REFERER, referer);
    }

    @Override
    public String getUserAgent() {
        // null when no custom value has been stored.
        return getString(KEY_SM_USER_AGENT, null);
    }

    @Override
    public void setUserAgent(String userAgent) {
        putString(KEY_SM_USER_AGENT, userAgent);
    }

    @Override
    public String getIpAddress() {
        // null when no custom value has been stored.
        return getString(KEY_SM_IP_ADDRESS, null);
    }

    @Override
    public void setIpAddress(String ipAddress) {
        putString(KEY_SM_IP_ADDRESS, ipAddress);
    }
}
