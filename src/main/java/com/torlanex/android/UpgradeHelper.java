/*
 * Runs the one-time migrations that bring stored settings, filter data and the database up to the
 * current database version. upgrade walks every version from oldVersion + 1 up to newVersion. For
 * each version it runs that version's preference rewrite inside a labelled block, then a repair
 * step, then migrateDatabaseSchema, then fillExtensionsTable, in that order. After the loop it
 * renames filter files and refreshes the selected DNS server from the provider lookup. State is
 * shared through the default SharedPreferences and PreferencesService, so a step may read values
 * an earlier step wrote. initializeFilters and initializeExtensions seed a new database from
 * bundled filter metadata and userscripts, and private helpers handle server serialization and
 * port-range merging.
 */
package com.torlanex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseArray;

import com.torlanex.android.api.dto.FilterMeta;
import com.torlanex.android.api.dto.FilterTagMeta;
import com.torlanex.android.api.dto.FiltersI18n;
import com.torlanex.android.api.dto.FiltersMeta;
import com.torlanex.android.db.FilterRulesStorage;
import com.torlanex.android.db.UserscriptDao;
import com.torlanex.android.db.UserscriptDaoImpl;
import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.commons.DeviceName;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.filters.FilterLocalization;
import com.torlanex.android.model.filters.FilterTag;
import com.torlanex.android.model.settings.dto.converter.DnsInfoConverter;
import com.torlanex.android.model.settings.dto.converter.DnsServerHelper;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfo;
import com.torlanex.android.service.FilterService;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.util.AssetUtils;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.util.ResourceHelper;
import com.torlanex.android.helpers.UpstreamTypeDetector;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.util.DiffUtils;
import com.torlanex.commons.util.SafeParser;
import com.torlanex.dnslibs.proxy.DnsStamp;
import com.torlanex.kit.json.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that migrates automatically between app and database versions
 */
public class UpgradeHelper {

    /**
     * Maps each deprecated DNS server address to its replacement. replaceDeprecatedAddresses
     * applies every entry as a plain substring replacement on whole stored strings, so keys are
     * also found inside serialized JSON, stamps or URLs. No replacement value is itself a key, so
     * applying the map again changes nothing.
     */
    public static final Map<String, String> ADGUARD_DNS_SERVERS_UPGRADE = new HashMap<String, String>() {{
        put("176.103.130.130", "94.140.14.14");
        put("176.103.130.131", "94.140.15.15");
        put("176.103.130.132", "94.140.14.15");
        put("176.103.130.134", "94.140.15.16");
        put("176.103.130.136", "94.140.14.140");
        put("176.103.130.137", "94.140.14.141");
    }};

    private static final Logger LOG = LoggerFactory.getLogger(UpgradeHelper.class);

    //=======================================================================
    //Private variables
    //=======================================================================
    private final Context context;
    /**
     * Typed access to settings such as the filter list, enabled filter groups, stealth mode and
     * DNS options, read and written by many version steps and by initializeFilters.
     */
    private final PreferencesService preferencesService;
    /**
     * Used only by the version 42 step to switch the filtering locale.
     */
    private final FilterService filterService;

    //=======================================================================
    //Constructor
    //=======================================================================

    UpgradeHelper(Context context, PreferencesService preferencesService, FilterService filterService) {
        LOG.info("Creating UpgradeHelper instance for {}", context);

        this.context = context;
        this.preferencesService = preferencesService;
        this.filterService = filterService;
    }

    //=======================================================================
    //Public methods
    //=======================================================================
    public final void initializeExtensions(SQLiteDatabase db) {
        // Starts at 55 because getUserscriptsForVersion only returns scripts for 55 and 58, and
        // null for every other version. A fresh database therefore gets every bundled userscript
        // up to DatabaseHelper.VERSION. For example, with VERSION 81 the loop runs 55..81, inserts
        // at 55 and 58, and skips the rest.
        for (int i = 55; i <= DatabaseHelper.VERSION; i++) {
            fillExtensionsTable(db, i);
        }
    }

    /**
     * Stores the preset filters of the bundled metadata, for a new database.
     */
    public final void initializeFilters() {
        // Replaces the whole stored filter list with the preset list that buildFilters creates
        // from the bundled metadata and translations, with every preset marked trusted.
        preferencesService.setFilters(buildFilters(ResourceHelper.loadFiltersMeta(context), ResourceHelper.loadFiltersI18n(context)));
    }

    /**
     * Each step is chosen by an exact version match, so every intermediate step runs once and in
     * ascending order. For example, going from 70 to 75 runs steps 71, 72, 73, 74 and 75. When
     * oldVersion is not below newVersion, no step runs, but renameFilterFiles and the selected DNS
     * server refresh at the end still do.
     */
    public final void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.info("Database's rows, app preferences and another application modules related with database upgrading: from {} to {} versions",
                oldVersion, newVersion);

        if (oldVersion < newVersion) {
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                // Fetched again on each iteration. Steps write through commit or apply before the
                // next version's step reads the same store.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Converts the old string-set preferences for user rules and whitelist into single
                // newline-joined strings under new keys.
                if (version == 32) {
                    LOG.info("v2.9R2 upgrade: user filter and whitelist conversion");

                    SharedPreferences.Editor editor = prefs.edit();

                    // Only acts when the old key exists. An empty set is still removed but
                    // produces no new string, so the new key stays unset.
                    if (prefs.contains("user_rules")) {
                        //This preferences existed before but now stored in a different manner
                        //Old UserFilter used a hashset to store its rules
                        Set<String> rules = prefs.getStringSet("user_rules", new HashSet<String>());
                        editor.remove("user_rules");
                        if (!rules.isEmpty()) {
                            //Now the rules are stored as a single string
                            editor.putString("user_rules_string", StringUtils.join(rules, "\n"));
                            LOG.info("{} user rules converted", rules.size());
                        }
                    }

                    if (prefs.contains("whitelist")) {
                        //Same here
                        Set<String> strings = prefs.getStringSet("whitelist", new HashSet<String>());
                        editor.remove("whitelist");
                        if (!strings.isEmpty()) {
                            editor.putString("whitelist_string", StringUtils.join(strings, "\n"));
                            LOG.info("{} whitelist entries converted", strings.size());
                        }
                    }

                    // commit writes synchronously, so the converted strings are stored before
                    // later steps such as version 35 read the rule lists.
                    editor.commit();
                }

                if (version == 34) {
                    LOG.info("v2.10 upgrade: rework iptables");

                    // Only a setup using proxy mode without VPN mode gets the reboot notice. Other
                    // modes need nothing from this step.
                    if (preferencesService.isProxyMode() && !preferencesService.isVpnMode()) {
                        LOG.info("Transparent proxy configuration was used");
                        AppComponents.getInstance(context).notificationService.showToastResource(R.string.upgradeRequiresReboot);
                    }
                }

                if (version == 35) {
                    LOG.info("v3.0 upgrade: sets user rule list size and whitelist rule list size");

                    // Stores the rule and whitelist counts from splitting the stored strings on
                    // newlines, so the counts match the number of lines.
                    List<String> userRules = TextUtils2.split(preferencesService.getUserRules(), "\n");
                    List<String> whiteList = TextUtils2.split(preferencesService.getWhitelist(), "\n");

                    preferencesService.setUserRulesSize(userRules.size());
                    preferencesService.setWhitelistSize(whiteList.size());
                }

                // Moves the HTTPS blacklist and the non-default part of the HTTPS whitelist into
                // the new preferences, then removes both old keys whether or not they held
                // anything.
                if (version == 38) {
                    String blacklist = prefs.getString("pref.https.domains.blacklist", null);
                    if (StringUtils.isNotBlank(blacklist)) {
                        LOG.info("v2.11 upgrade: Save the new blacklist in the user preferences");

                        if (StringUtils.isNotBlank(blacklist)) {
                            LOG.info("v2.11 upgrade: Save blacklist in to the user preferences: {}", blacklist);
                            preferencesService.setHttpsBlacklist(blacklist);
                        }
                    }

                    // The old whitelist is split on CRLF and reduced by the default whitelist. For
                    // example, an old list holding a default domain and one user domain saves only
                    // the user domain. Nothing is written when every entry was a default.
                    String whitelist = prefs.getString("pref.https.domains.whitelist", null);
                    if (StringUtils.isNotBlank(whitelist)) {
                        LOG.info("v2.11 upgrade: Save the new whitelist in the user preferences");

                        // Only the domains that are not in the default whitelist are saved
                        Collection<String> diffs = CollectionUtils.subtract(
                                TextUtils2.split(whitelist, "\r\n"),
                                FilteringPackageUtils.getDefaultHttpsWhitelist(null));

                        if (CollectionUtils.isNotEmpty(diffs)) {
                            LOG.info("v2.11 upgrade: Save the new domains into the whitelist: {}", diffs);

                            preferencesService.setHttpsWhitelist(DiffUtils.diffToString(diffs, null));
                        }
                    }

                    // Removal happens unconditionally and through apply, which writes
                    // asynchronously. No later step in this method reads these two keys.
                    LOG.info("v2.11 upgrade: Remove pref.https.domains.blacklist and pref.https.domains.whitelist");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("pref.https.domains.blacklist");
                    editor.remove("pref.https.domains.whitelist");
                    editor.apply();
                }

                // Leaving this block ends the preference migration of the current version
                versionMigration:
                {
                    // A break out of versionMigration ends only the current version's preference
                    // work. The version 41 repair, migrateDatabaseSchema and fillExtensionsTable
                    // for the same version still run afterwards.
                    if (version == 40) {
                        LOG.info("v2.12 upgrade: migrate DNSCrypt settings from v1 to v2");

                        Map<String, Object> currentDnsInfo = JsonHelper.fromJson(
                                PreferenceManager.getDefaultSharedPreferences(context).getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), Map.class);

                        // Only encrypted entries that have no non-blank sdns stamp are converted.
                        // Entries that are unencrypted or already carry a stamp are left
                        // unchanged.
                        if (currentDnsInfo != null && MapUtils.getBooleanValue(currentDnsInfo, "encrypted") && !StringUtils.isNotBlank(MapUtils.getString(currentDnsInfo, "sdns"))) {
                            // Builds a stamp from the old map's fields. When that gives null,
                            // nothing is written and the branch at the bottom clears the selected
                            // server.
                            String currentServer = UpstreamTypeDetector.createDnsCryptStamp(currentDnsInfo);
                            String serializedServer = null;
                            if (currentServer != null) {
                                currentDnsInfo.put("sdns", currentServer);
                                serializedServer = serializeCustomServer(currentDnsInfo);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), serializedServer);
                                editor.apply();

                                LOG.info("Old DNSCrypt custom server was replaced by new server with stamp: \n {}", currentServer);
                            }

                            // serializedServer stays null either when no stamp could be built or
                            // when serializeCustomServer declines the map. In both cases the
                            // selection falls back to none.
                            if (serializedServer != null) {
                                LOG.info("Old DNSCrypt server exists and was replaced by {}", serializedServer);
                            } else {
                                preferencesService.setSelectedDnsServer(null);
                                LOG.info("Current DNS server does not exists. Update to a system server.");
                            }
                        }
                    }

                    if (version == 41) {
                        LOG.info("v2.12 upgrade: Migrate filtering_quality");
                        // The old integer code defaults to 0 when missing. A code that getByCode
                        // does not recognise becomes FULL, so a quality setting is always stored.
                        FilteringQuality quality = FilteringQuality.getByCode(prefs.getInt("filtering_quality", 0));
                        if (quality == null) {
                            quality = FilteringQuality.FULL;
                        }
                        preferencesService.setFilteringQuality(quality);
                    }

                    if (version == 42) {
                        LOG.info("v2.12 upgrade: Migrate locale from es-rES to es");
                        final String locale = preferencesService.getLanguage();
                        // The comparison ignores case, so any spelling of es-ES is mapped to the
                        // plain "es" locale. Every other language is left alone.
                        if ("es-ES".equalsIgnoreCase(locale)) {
                            filterService.setLocale("es");
                        }
                    }

                    // Folds the old single custom server and the current selection into the custom
                    // servers set, both in serializeCustomServer form.
                    if (version == 49) {
                        LOG.info("v3.0 upgrade: Migrate selected DnsInfo");

                        Map<String, Object> currentDnsInfo = JsonHelper.fromJson(
                                prefs.getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), Map.class);

                        Map<String, Object> customDnsInfo = JsonHelper.fromJson(
                                prefs.getString("key_custom_dns_server", null), Map.class);

                        SharedPreferences.Editor editor = prefs.edit();

                        List<String> dnsServers = new ArrayList<>();
                        if (customDnsInfo != null) {
                            String customDnsServer = serializeCustomServer(customDnsInfo);

                            // When the selection is the custom server, the set is reduced to just
                            // that server, it becomes the selection, and the step ends at the
                            // break below.
                            if (currentDnsInfo != null && StringUtils.equalsIgnoreCase(MapUtils.getString(currentDnsInfo, "id"), "custom")) {
                                //Remove all other custom servers
                                Set<String> tempSet = new HashSet<>();
                                tempSet.add(customDnsServer);

                                editor.putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), customDnsServer);
                                editor.remove(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString());
                                editor.putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), tempSet);
                                editor.apply();
                                // The editor was applied just above, so leaving here keeps the
                                // writes. Only the general path below is skipped.
                                break versionMigration;
                            } else {
                                dnsServers.add(customDnsServer);
                            }
                        }

                        if (currentDnsInfo != null && !StringUtils.equalsIgnoreCase(MapUtils.getString(currentDnsInfo, "id"), "system")) {
                            String currentServer = serializeCustomServer(currentDnsInfo);
                            // Leaving here skips editor.apply, so nothing this step queued is
                            // written, including the custom server gathered above.
                            if (currentServer == null) {
                                break versionMigration;
                            }

                            dnsServers.add(currentServer);
                            editor.putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), currentServer);
                        }

                        // The HashSet drops identical serialized strings. If the custom server and
                        // the current selection serialize the same way, only one entry is stored.
                        Set<String> serversSet = new HashSet<>(dnsServers);
                        editor.remove(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString());
                        editor.putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), serversSet);
                        editor.apply();
                    }

                    if (version == 50) {
                        LOG.info("v3.0 upgrade: Migrate filter_categories_enabled");

                        // Entries may be group names or integer codes. Strings go through
                        // findByName, Integer values through findByCode, and any other type or
                        // unknown group is dropped.
                        Set filterCategoriesSet = JsonHelper.fromJson(prefs.getString("filter_categories_enabled", null), Set.class);

                        LOG.info("Filter categories: {}", filterCategoriesSet);
                        Set<FilterGroup> enabled = new HashSet<>();
                        if (CollectionUtils.isNotEmpty(filterCategoriesSet)) {
                            for (Object item : filterCategoriesSet) {

                                if (item instanceof String) {
                                    FilterGroup group = FilterGroup.findByName((String) item);

                                    if (group != null) {
                                        enabled.add(group);
                                    }
                                } else if (item instanceof Integer) {

                                    FilterGroup group = FilterGroup.findByCode((Integer) item);

                                    if (group != null) {
                                        enabled.add(group);
                                    }

                                }
                            }
                        }

                        // Only a non-empty result is stored, so an empty or unreadable old set
                        // leaves the current groups as they were. The old key is removed in either
                        // case. migrateDatabaseSchema for version 50 runs after this and can
                        // overwrite the groups from the old filter table.
                        if (CollectionUtils.isNotEmpty(enabled)) {
                            preferencesService.setEnabledFilterGroups(enabled);
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("filter_categories_enabled");
                        editor.apply();
                    }

                    if (version == 51) {
                        LOG.info("v3.0 upgrade: Remove old battery statistics file");

                        // The external cache directory can be null, so the internal cache
                        // directory is used instead, giving the step a folder to look in.
                        File statsFolder = context.getExternalCacheDir();
                        if (statsFolder == null) {
                            statsFolder = context.getCacheDir();
                        }
                        File statsFile = new File(statsFolder, "battery.dat");
                        if (statsFile.exists()) {
                            boolean deleted = statsFile.delete();
                            if (deleted) {
                                LOG.info("Old battery statistics file was removed");
                            }
                        }
                    }

                    if (version == 53) {

                        LOG.info("v3.0 upgrade: Migrate DnsInfo scheme for new dnsproxy");

                        // The flag is reset before the log check so that the log message below
                        // reflects only the log file deletion, not the binary.
                        boolean deleted = false;

                        File dnscryptProxy = FileUtils.getFile(context.getFilesDir(), "dnscrypt-proxy");
                        if (dnscryptProxy.exists()) {

                            deleted = dnscryptProxy.delete();

                            if (deleted) {
                                LOG.info("Old dnscrypt-proxy binary was removed");
                            }
                        }

                        deleted = false;
                        File statsFolder = context.getExternalCacheDir();
                        // The log folder lives only under the external cache directory. When that
                        // directory is unavailable, the log check is skipped.
                        if (statsFolder != null) {
                            File dnsCryptLogFolder = new File(statsFolder, "log");
                            String dnscryptLogPath = dnsCryptLogFolder.getPath() + "/dnscrypt.log";

                            File dnscryptLog = new File(dnscryptLogPath);
                            if (dnscryptLog.exists()) {
                                deleted = FileUtils.deleteQuietly(dnscryptLog);
                            }
                        }

                        if (deleted) {
                            LOG.info("Old dnscrypt-proxy log file was removed");
                        }

                        Map<String, Object> currentDnsInfo = JsonHelper.fromJson(
                                prefs.getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), Map.class);

                        SharedPreferences.Editor editor = prefs.edit();
                        if (currentDnsInfo != null) {
                            // Rewrites the selected server into the upstreams-based layout of
                            // serializeServerEntry. A map with no stamp, upstreams or address
                            // becomes an empty string.
                            String currentServer = serializeServerEntry(currentDnsInfo);
                            editor.putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), currentServer);
                        }

                        Set<String> upstreams = prefs.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), new HashSet<String>());

                        // With no custom servers there is nothing to convert. The commit is still
                        // needed so the selected-server change above is saved before leaving.
                        if (upstreams.size() == 0) {
                            editor.commit();
                            break versionMigration;
                        }


                        Set<String> customDnsServers = new HashSet<>();
                        for (String item : upstreams) {
                            // Custom server entries that do not parse as JSON are dropped. The
                            // rest are converted to the new layout.
                            Map<String, Object> srv = JsonHelper.fromJson(item, Map.class);
                            if (srv != null) {
                                customDnsServers.add(serializeServerEntry(srv));
                            }
                        }

                        editor.putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), customDnsServers);
                        editor.commit();
                    }

                    if (version == 54) {
                        LOG.info("v3.0 upgrade: Remove old dnsproxy log files");

                        // Old log files exist only under the external cache directory, so the step
                        // ends when it is missing or has no log folder.
                        File statsFolder = context.getExternalCacheDir();
                        if (statsFolder == null) {
                            break versionMigration;
                        }
                        File folder = new File(statsFolder, "log");
                        if (!folder.exists()) {
                            break versionMigration;
                        }

                        FileUtils.deleteQuietly(new File(folder, "dnsproxy-output.log"));
                        // Removes the rotated copies numbered 1 to 5. deleteQuietly ignores files
                        // that do not exist.
                        for (int i = 1; i <= 5; i++) {
                            FileUtils.deleteQuietly(new File(folder, String.format(Locale.US, "dnsproxy-output.%d.log", i)));
                        }
                    }

                    if (version == 56) {
                        // Drops two stored check dates and moves the automatic-updates flag to its
                        // new key with the same value. The flag is written only if the old key
                        // existed.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("last_app_update_check_date");
                        editor.remove("last_license_check_date");

                        if (prefs.contains("auto_update_filters")) {
                            boolean enabled = prefs.getBoolean("auto_update_filters", false);
                            editor.remove("auto_update_filters");
                            editor.putBoolean(PreferencesService.Options.KEY_ENABLE_AUTOMATIC_UPDATES.toString(), enabled);
                        }

                        editor.apply();
                    }

                    if (version == 60) {
                        try {
                            // getLong throws ClassCastException when the value was stored as an
                            // Integer. That exception is what triggers the rewrite. A missing key
                            // or a value already stored as a long passes silently.
                            prefs.getLong("pref.dns.blocking.type", FilteringPackageUtils.getDefaultDnsBlockingType());
                        } catch (ClassCastException e) {
                            SharedPreferences.Editor editor = prefs.edit();

                            LOG.info("v3.1 upgrade: overwrite Integer preference for pref.dns.blocking.type with Long value");

                            // getAll returns the raw stored object without a typed getter, so the
                            // Integer can be widened to a long. A missing value falls back to the
                            // default blocking type.
                            Object valueObject = prefs.getAll().get("pref.dns.blocking.type");
                            editor.putLong("pref.dns.blocking.type", valueObject != null ? ((Number) valueObject).longValue() : FilteringPackageUtils.getDefaultDnsBlockingType());
                            editor.apply();
                        }
                    }

                    // Removes duplicate DNS filter entries, keeping one entry per filterId.
                    if (version == 62) {
                        Set<String> serverDnsInfos = prefs.getStringSet(PreferencesService.Options.KEY_DNS_FILTER_LIST.toString(), null);

                        if (CollectionUtils.isEmpty(serverDnsInfos)) {
                            break versionMigration;
                        }

                        Map<Integer, String> uniqueList = new HashMap<>();

                        for (String dnsInfo : serverDnsInfos) {
                            // The id is cut from the raw JSON text between `filterId":` and the
                            // next `,"`. For example, `{"filterId":5,"name":"x"}` gives 5. Entries
                            // whose id cannot be read are dropped, and a later entry in iteration
                            // order replaces an earlier one with the same id.
                            Integer filterId = SafeParser.toIntegerOrNull(StringUtils.substringBetween(dnsInfo, "filterId\":", ",\""));

                            if (filterId != null) {
                                uniqueList.put(filterId, dnsInfo);
                            }
                        }

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet(PreferencesService.Options.KEY_DNS_FILTER_LIST.toString(), new HashSet<>(uniqueList.values()));
                        editor.commit();

                    }

                    if (version == 64) {
                        // -1 means no protection level has been stored. Only in that case, and
                        // with the stealth flag on, is the level set to CUSTOM.
                        int protectionLevel = prefs.getInt(PreferencesService.Options.KEY_STEALTH_MODE_PROTECTION_LEVEL.toString(), -1);
                        boolean customEnabled = prefs.getBoolean(PreferencesService.Options.KEY_STEALTH_MODE_ENABLED.toString(), false);

                        if (protectionLevel == -1 && customEnabled) {
                            LOG.info("v3.3 upgrade: set custom StealthModeProtectionLevel");

                            prefs.edit().putInt(PreferencesService.Options.KEY_STEALTH_MODE_PROTECTION_LEVEL.toString(), StealthModeProtectionLevel.CUSTOM.getCode()).apply();
                        }
                    }

                    if (version == 65) {
                        String errorsConfig = prefs.getString("pref.https.ignored.errors", null);

                        if (StringUtils.isBlank(errorsConfig)) {
                            break versionMigration;
                        }

                        LOG.info("v3.4 upgrade: remove deprecated part of UnknownCaExceptions");

                        // Remove the part between the opening brace and the domains part
                        String substring = StringUtils.substringBetween(errorsConfig, "{", "\"domains\"");

                        errorsConfig = StringUtils.remove(errorsConfig, substring);

                        prefs.edit().putString("pref.https.ignored.errors", errorsConfig).commit();
                    }

                    if (version == 69) {

                        String newPackage = "com.torlanex.vpn";
                        // Starts from the default list when the user never changed it. The new
                        // package is appended on its own line without checking whether it is
                        // already listed.
                        String excludedPackages = prefs.getString("pref.excluded.packages", FilteringPackageUtils.getDefaultExcludedPackages());
                        excludedPackages += "\n" + newPackage;
                        prefs.edit().putString("pref.excluded.packages", excludedPackages).commit();
                    }

                    if (version == 70) {
                        // Converts the old DnsInfo selection and custom servers into DnsServer
                        // objects with the help of the provider lookup.
                        DnsInfo selectedServer = JsonHelper.fromJson(prefs.getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), DnsInfo.class);
                        Set<String> customServersSet = prefs.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), new HashSet<String>());

                        LOG.info("v3.5 upgrade: migrate DnsInfo to Server");

                        ArrayList<DnsInfo> customServersList = new ArrayList<>();

                        if (customServersSet != null) {
                            for (String customServer : customServersSet) {
                                DnsInfo server = JsonHelper.fromJson(customServer, DnsInfo.class);
                                if (server != null) {
                                    customServersList.add(server);
                                }
                            }
                        }

                        Pair<DnsServer, List<DnsServer>> migrationData = DnsInfoConverter.convertToServers(selectedServer, customServersList, createProviderStorage());
                        // The selection is written only when the converter produced one, and the
                        // custom set only when it is non-empty. Otherwise the stored values are
                        // left as they were.
                        if (migrationData.first != null) {
                            prefs.edit().putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), JsonHelper.toJson(migrationData.first)).commit();
                        }

                        List<DnsServer> newCustomServers = migrationData.second;
                        if (CollectionUtils.isNotEmpty(newCustomServers)) {
                            Set<String> serversSet = new HashSet<>();
                            for (DnsServer server : newCustomServers) {
                                serversSet.add(JsonHelper.toJson(server));
                            }

                            prefs.edit().putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), serversSet).commit();
                        }
                    }

                    if (version == 72) {
                        LOG.info("v3.5 upgrade: migrate duplicate DNS Servers");

                        Set<String> savedServers = prefs.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), new HashSet<String>());
                        if (CollectionUtils.isEmpty(savedServers)) {
                            break versionMigration;
                        }

                        List<DnsServer> customServers = new ArrayList<>();
                        for (String server : savedServers) {
                            DnsServer customServer = JsonHelper.fromJson(server, DnsServer.class);
                            if (customServer != null) {
                                customServers.add(customServer);
                            }
                        }

                        if (CollectionUtils.isEmpty(customServers)) {
                            break versionMigration;
                        }

                        DnsServer selectedServer = JsonHelper.fromJson(prefs.getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), DnsServer.class);

                        // reindexServers returns the reindexed custom list together with the
                        // selected server. The selection is returned with the list, presumably
                        // matching the new indexes.
                        Pair<List<DnsServer>, DnsServer> reindexed = DnsServerHelper.INSTANCE.reindexServers(customServers, selectedServer);
                        Set<String> newDnsServers = new HashSet<>();
                        for (DnsServer newServer : reindexed.first) {
                            newDnsServers.add(JsonHelper.toJson(newServer));
                        }

                        // A null selection from reindexServers is written as null, which removes
                        // the selected server key.
                        prefs.edit()
                                .putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), newDnsServers)
                                .putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), reindexed.second != null ? JsonHelper.toJson(reindexed.second) : null)
                                .commit();
                    }

                    if (version == 73) {
                        String currentConfig = prefs.getString("stealth_mode_tracking_parameters_list", null);

                        if (StringUtils.isBlank(currentConfig)) {
                            break versionMigration;
                        }

                        // Only configurations containing the "$removeparam=" marker need fixing.
                        // Anything else ends the step untouched.
                        if (!StringUtils.contains(currentConfig, "$removeparam=")) {
                            break versionMigration;
                        }

                        LOG.info("v3.5 upgrade: migrate invalid strip tracking params");

                        List<String> params = new ArrayList<>();
                        for (String part : TextUtils2.split(currentConfig, "\n")) {
                            // Strips the marker from lines that start with it. For example,
                            // "$removeparam=utm_source" becomes "utm_source", and other lines are
                            // kept as they are. migrateTrackingParameters in version 81 adds the
                            // marker back to every bare name.
                            if (StringUtils.startsWith(part, "$removeparam=")) {
                                String subPart = StringUtils.substringAfter(part, "$removeparam=");
                                params.add(subPart);
                            } else {
                                params.add(part);
                            }
                        }

                        prefs.edit().putString("stealth_mode_tracking_parameters_list", StringUtils.join(params, "\n")).commit();
                    }

                    if (version == 74) {
                        LOG.info("v3.5 upgrade: release notes should be shown after app is updated");
                        // Sets the flag so release notes are shown after the update.
                        prefs.edit().putBoolean(PreferencesService.Options.KEY_SHOW_RELEASE_NOTES.toString(), true).commit();
                    }

                    if (version == 75) {
                        LOG.info("v3.5 upgrade: deprecated AdGuard DNS servers should be replaced with new ones");

                        // Rewrites deprecated server addresses in the selected server, fallback
                        // and bootstrap preferences. Each one is written only if it changed.
                        replaceDeprecatedPreference(prefs, PreferencesService.Options.KEY_DNS_SERVER_INFO.toString());
                        replaceDeprecatedPreference(prefs, "pref.dns.fallback");
                        replaceDeprecatedPreference(prefs, "pref.dns.bootstrap");

                        Set<String> customServers = prefs.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), null);
                        if (CollectionUtils.isEmpty(customServers)) {
                            break versionMigration;
                        }

                        // Every custom server string is passed through the address map and stored
                        // again, whether or not it changed.
                        Set<String> replaced = new HashSet<>();
                        for (String server : customServers) {
                            String newValue = replaceDeprecatedAddresses(server);
                            if (!StringUtils.equals(server, newValue)) {
                                LOG.info("Replacing deprecated custom DNS server {} with a new one {}", server, newValue);
                            }
                            replaced.add(replaceDeprecatedAddresses(newValue));
                        }

                        prefs.edit().putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), replaced).commit();
                    }

                    if (version == 76) {
                        String webmasterId = prefs.getString(PreferencesService.Options.KEY_WEBMASTER_ID.toString(), null);
                        LOG.info("v3.6 upgrade: update whitelist for aid {}", webmasterId);

                        // The whitelist additions depend on the stored webmaster id. With no
                        // additions for that id, the step ends.
                        String aidRules = FilteringPackageUtils.getWhitelistRulesForAid(webmasterId);

                        if (StringUtils.isEmpty(aidRules)) {
                            LOG.info("There are no additional whitelist rules for current aid");
                            break versionMigration;
                        }

                        // A whitelist that was never stored is left unset, so it is not created
                        // here with only the extra rules.
                        if (!prefs.contains(PreferencesService.Options.KEY_WHITELIST_STRING.toString())) {
                            LOG.info("Whitelist has not been initialized before, no needs to update it");
                            break versionMigration;
                        }

                        List<String> rules = TextUtils2.split(prefs.getString(PreferencesService.Options.KEY_WHITELIST_STRING.toString(), ""), "\n");
                        // Appends the extra rules without removing duplicates and stores the new
                        // line count as the whitelist size, so the size stays in step with the
                        // string.
                        rules.addAll(TextUtils2.split(aidRules, "\n"));

                        prefs.edit()
                                .putString(PreferencesService.Options.KEY_WHITELIST_STRING.toString(), StringUtils.join(rules, "\n"))
                                .putInt(PreferencesService.Options.KEY_WHITE_LIST_SIZE.toString(), rules.size())
                                .commit();
                    }

                    if (version == 77) {
                        LOG.info("v3.6 upgrade: release notes should be shown after app is updated");
                        prefs.edit().putBoolean(PreferencesService.Options.KEY_SHOW_RELEASE_NOTES.toString(), true).commit();
                    }

                    if (version == 78) {
                        LOG.info("v3.6 upgrade: extend range of filtered ports");

                        String portsStr = prefs.getString("pref.filtered.ports", null);
                        // Only strings made of digits, commas and colons are migrated. Anything
                        // else is left as the user wrote it.
                        if (StringUtils.isEmpty(portsStr) || !StringUtils.containsOnly(portsStr, "1234567890,:")) {
                            break versionMigration;
                        }

                        List<String> ports = TextUtils2.split(portsStr, ",");
                        if (ports.isEmpty()) {
                            break versionMigration;
                        }

                        List<Range<Integer>> rangeList = new ArrayList<>();
                        for (String port : ports) {
                            // Each comma-separated part is either "start:end" or a single port.
                            // For example, "80:443,8080" gives ranges 80..443 and 8080..8080.
                            String[] range = StringUtils.split(port, ':');
                            int start = NumberUtils.toInt(range[0]);
                            int end = range.length == 2 ? NumberUtils.toInt(range[1]) : start;
                            rangeList.add(Range.between(start, end));
                        }

                        // mergePortRanges snaps each range to the fixed port bands. Then
                        // mergeAdjacentRanges joins overlapping neighbours. For example,
                        // "80:443,8080" becomes 80..5221 and 5299..49151, which do not overlap,
                        // and that is stored as "80:5221,5299:49151".
                        Pair<Boolean, List<Range<Integer>>> interimResult = mergeAdjacentRanges(mergePortRanges(rangeList));
                        boolean rangesMerged = interimResult.first;
                        List<Range<Integer>> mergeResult = interimResult.second;

                        // Iteratively merge overlapping ranges until no more ranges are merged
                        while (rangesMerged) {
                            Pair<Boolean, List<Range<Integer>>> retValue = mergeAdjacentRanges(mergeResult);
                            rangesMerged = retValue.first;
                            mergeResult = retValue.second;
                        }

                        String resultPortList = formatPortRanges(mergeResult);
                        prefs.edit().putString("pref.filtered.ports", resultPortList).commit();
                    }

                    if (version == 79) {
                        LOG.info("v3.6 upgrade: change a port for custom servers with the 'quic' schema to 784");

                        // Only custom servers of type DOQ with upstreams are changed. Each
                        // upstream goes through normalizeServerAddress.
                        Set<String> savedServers = prefs.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), null);
                        if (CollectionUtils.isEmpty(savedServers)) {
                            break versionMigration;
                        }

                        List<DnsServer> customServers = new ArrayList<>();
                        for (String server : savedServers) {
                            DnsServer customServer = JsonHelper.fromJson(server, DnsServer.class);
                            if (customServer != null) {
                                customServers.add(customServer);
                            }
                        }

                        for (DnsServer customServer : customServers) {
                            if (customServer.getType() != null &&
                                customServer.getType() == DnsServerType.DOQ &&
                                customServer.getUpstreams() != null) {
                                ArrayList<String> newList = new ArrayList<>();
                                // A failure leaves that server's upstreams as they were. The other
                                // servers are still processed.
                                try {
                                    for (String upstream : customServer.getUpstreams()) {
                                        newList.add(normalizeServerAddress(upstream));
                                    }
                                    customServer.setUpstreams(newList);
                                } catch (Exception e) {
                                    LOG.error("The error occurred while updating upstreams", e);
                                }
                            }
                        }

                        Set<String> serialized = new HashSet<>();
                        for (DnsServer customServer : customServers) {
                            // Servers that fail to serialize are left out, so the stored set holds
                            // only the serialized servers.
                            if (JsonHelper.toJson(customServer) != null) {
                                serialized.add(JsonHelper.toJson(customServer));
                            }
                        }
                        prefs.edit().putStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), serialized).commit();
                    }

                    if (version == 80) {
                        LOG.info("v3.6 upgrade: reducing IPv4 routes exclusions for Fujitsu devices");

                        // Only the listed device models are affected. On every other device the
                        // step logs the device name and stops.
                        boolean isProblematicModel =
                                DeviceName.isProblematicForExcludedRoutesFujitsuModel() ||
                                DeviceName.isExtremelyProblematicForExcludedRoutesFujitsuModel();

                        if (!isProblematicModel) {
                            LOG.info("Current device is {}, do nothing", DeviceName.getFriendlyDeviceName());
                            break versionMigration;
                        }


                        // Removes the excluded IPv4 routes setting only if the user stored a
                        // value, so the built-in default applies from then on.
                        if (prefs.getString("pref.ipv4.routes.excluded", null) == null) {
                            LOG.info("The user did not change {} low-level setting, do nothing",
                                    "pref.ipv4.routes.excluded");
                            break versionMigration;
                        }

                        prefs.edit().remove("pref.ipv4.routes.excluded").commit();
                    }

                    if (version == 81) {
                        LOG.info("Enabling URL Tracking protection filter");

                        // URL tracking protection is turned on only when stripping was effectively
                        // on. That means stealth mode is enabled and either the level is not
                        // CUSTOM or the strip option was set.
                        if (!preferencesService.isStealthModeEnabled()) {
                            LOG.info("Stealth mode is disabled, do nothing");
                        } else if (preferencesService.getStealthModeProtectionLevel() == StealthModeProtectionLevel.CUSTOM && !prefs.getBoolean("stealth_mode_strip_tracking_parameters", false)) {
                            LOG.info("'Strip tracking parameters' option is disabled, do nothing");
                        } else {
                            List<Filter> filterList = preferencesService.getFilters();

                            if (CollectionUtils.isEmpty(filterList)) {
                                LOG.info("There are no filters, do nothing");
                            } else {
                                // When the stored list already has filter 17, it is enabled if
                                // needed and the privacy group is enabled in both cases.
                                Filter urlTrackingFilter = IterableUtils.find(filterList, UpgradeHelper::isUrlTrackingFilterById);
                                if (urlTrackingFilter != null) {
                                    if (urlTrackingFilter.isEnabled()) {
                                        LOG.info("URL tracking filter is already enabled, do nothing");
                                    } else {
                                        urlTrackingFilter.setEnabled(true);
                                        preferencesService.setFilters(filterList);
                                    }
                                    enableFilterGroup(FilterGroup.PRIVACY);
                                } else {
                                    // Otherwise the preset is taken from the bundled metadata,
                                    // enabled, and appended to the stored list, together with the
                                    // privacy group.
                                    List<Filter> filters = buildFilters(
                                            ResourceHelper.loadFiltersMeta(context),
                                            ResourceHelper.loadFiltersI18n(context));

                                    Filter urlTrackingPreset = IterableUtils.find(filters, UpgradeHelper::isUrlTrackingFilter);

                                    if (urlTrackingPreset == null) {
                                        LOG.warn("Failed to find URL Tracking filter in preset filters, do nothing");
                                    } else {
                                        urlTrackingPreset.setEnabled(true);
                                        filterList.add(urlTrackingPreset);
                                        enableFilterGroup(FilterGroup.PRIVACY);
                                        preferencesService.setFilters(filterList);
                                    }
                                }
                            }
                        }

                        // Runs whichever branch was taken above. It must come before the removal
                        // below because it reads both old keys, and it calls getFilters again, so
                        // it sees the list saved above.
                        migrateTrackingParameters(prefs);
                        prefs.edit()
                                .remove("stealth_mode_tracking_parameters_list")
                                .remove("stealth_mode_strip_tracking_parameters")
                                .commit();
                    }
                }

                // Performing some repair actions
                if (version == 41) {
                    // Sits outside the labelled block, so it runs even when a version 41
                    // preference step breaks out early.
                    LOG.info("v2.12 upgrade: purging old SSL certs cache");

                    String certsDirectory = context.getFilesDir().getAbsolutePath() + "/certs";
                    File file = new File(certsDirectory);
                    if (file.exists()) {
                        FileUtils.deleteQuietly(file);
                        LOG.info("Removed the {}", certsDirectory);
                    }
                }

                // The schema step runs after the preference step of the same version. At version
                // 50 its filter-group result therefore replaces the groups stored by the
                // preference step.
                migrateDatabaseSchema(db, version);
                fillExtensionsTable(db, version);
            }
        }

        // Runs on every call, including when no version step ran. Names that already carry an
        // extension are skipped, so repeated runs change nothing.
        renameFilterFiles();

        //Migrate dns server, if it requires.
        DnsServer currentServer = JsonHelper.fromJson(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), null), DnsServer.class);

        // Replaces the stored selection with the provider's current definition of the server with
        // the same provider, id and type, so stored fields are refreshed. The selection stays as
        // it was when no match is found.
        if (currentServer != null) {
            DnsServer server = findMatchingServer(currentServer);
            if (server != null) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), JsonHelper.toJson(server));
                edit.apply();
            }
        }
    }

    /**
     * Builds a tag lookup by id. Tags with a blank keyword or a "reference:" keyword are skipped,
     * so buildFilters silently drops those ids from each filter's tags.
     */
    private static SparseArray<FilterTag> buildTagsById(List<FilterTagMeta> remoteFilterTags, final Map<Integer, Map<String, FilterLocalization>> localizationsByTagId) {
        final SparseArray<FilterTag> tagById = new SparseArray<>();
        for (FilterTagMeta remoteFilterTag : remoteFilterTags) {
            int tagId = remoteFilterTag.getTagId();
            String keyword = remoteFilterTag.getKeyword();

            if (StringUtils.isBlank(keyword) || StringUtils.startsWith(keyword, "reference:")) {
                continue;
            }

            Map<String, FilterLocalization> filterTagLocalizationMap = localizationsByTagId.get(tagId);
            FilterTag filterTag = new FilterTag();
            filterTag.setTagId(tagId);
            filterTag.setKeyword(keyword);
            filterTag.setLocalizations(filterTagLocalizationMap);
            // append is used with tag ids in list order. SparseArray still places keys correctly
            // when ids are not ascending.
            tagById.append(filterTag.getTagId(), filterTag);
        }
        return tagById;
    }

    private DnsProviderLookup createProviderStorage() {
        // The lookup is created with a recommended server index derived from the current language,
        // and the upgrade steps only read from it.
        int recommendedAdguardServer = LocaleUtils.getRecommendedServerIndex(preferencesService.getLanguage());

        return new DnsProviderLookup(context, recommendedAdguardServer);
    }

    /**
     * Returns null when the provider is unknown, has no servers, or has no server whose id and
     * type both match the stored one.
     */
    private DnsServer findMatchingServer(DnsServer currentServer) {
        DnsServerType type = currentServer.getType();
        int givenServerId = currentServer.getId();
        int providerId = currentServer.getProviderId();

        DnsProviderLookup lookup = createProviderStorage();

        DnsProvider provider = lookup.getProvider(providerId);
        if (provider == null) {
            return null;
        }

        List<DnsServer> serverList = provider.getServers();
        if (CollectionUtils.isEmpty(serverList)) {
            return null;
        }

        for (DnsServer server : serverList) {
            if (server.getId() == givenServerId && server.getType() == type) {
                return server;
            }
        }

        return null;
    }

    private String normalizeServerAddress(String address) {
        if (address.startsWith("sdns")) {
            DnsStamp dnsStamp = UpstreamTypeDetector.parseStamp(address);
            if (dnsStamp == null || dnsStamp.getServerAddr() == null) {
                return null;
            }

            String serverAddress = normalizeServerAddress(dnsStamp.getServerAddr());
            if (serverAddress == null) {
                return null;
            }

            dnsStamp.setServerAddr(serverAddress);

            return dnsStamp.toString();
        }

        // The part after "://" is used, or the whole string when there is no scheme. More than one
        // "://" returns the address unchanged.
        String[] schemeAndRest = address.split("://");
        if (schemeAndRest.length == 0 || schemeAndRest.length > 2) {
            return address;
        }

        String[] pathParts = schemeAndRest[schemeAndRest.length - 1].split("/");
        if (pathParts.length == 0) {
            return address;
        }

        String hostPort = pathParts[0];
        // A host part that already contains ":" is treated as having a port and is left alone.
        // This also applies to host parts that contain colons for any other reason.
        if (!hostPort.contains(":")) {
            String toReplace = hostPort + ":" + 784;
            address = address.replace(hostPort, toReplace);
        }

        return address;
    }

    /**
     * Rewrites an old server map into the upstreams-based JSON layout by text substitution. A null
     * map, or one with no stamp, upstreams or address, gives an empty string.
     */
    private static String serializeServerEntry(Map<String, Object> source) {
        if (source == null) {
            return "";
        }

        // The old encrypted flag is read as a string, matching the quoted "true"/"false" written
        // by serializeCustomServer, and is false when missing.
        Boolean encrypted = Boolean.valueOf(MapUtils.getString(source, "encrypted", null));
        String id = MapUtils.getString(source, "id");
        String name = MapUtils.getString(source, "name");
        String provider = MapUtils.getString(source, "provider");
        String serverType = MapUtils.getString(source, "serverType");
        List<String> upstream = (List<String>) MapUtils.getObject(source, "upstreams", new ArrayList<String>());
        List<String> oldField = (List<String>) MapUtils.getObject(source, "address", new ArrayList<String>());
        String sdns = MapUtils.getString(source, "sdns", "");

        if (StringUtils.isBlank(sdns) && CollectionUtils.isEmpty(upstream) && CollectionUtils.isEmpty(oldField)) {
            return "";
        }

        // An existing serverType is kept. Otherwise an unencrypted entry with addresses is
        // REGULAR, and any other entry has its type detected from the stamp. sdns defaults to "",
        // so the stamp branch always runs when the first condition fails.
        if (serverType == null) {
            if (!encrypted && CollectionUtils.isNotEmpty(oldField)) {
                serverType = DnsServerType.REGULAR.toString();
            } else if (sdns != null) {
                DnsServerType type = UpstreamTypeDetector.detectType(Collections.singletonList(sdns));
                if (type != null) {
                    serverType = type.toString();
                }
            }
        }

        // The upstreams slot takes upstreams first, then the old address list, then the stamp
        // wrapped in a one-item list. For example, an unencrypted entry with one address gives
        // "upstreams":["<address>"] and provider null.
        String strFormat = "{\"id\":\"{0}\",\"name\":\"{1}\",\"provider\":{2},\"serverType\":\"{3}\",\"upstreams\":{4}}";

        strFormat = strFormat
                .replace("{0}", id)
                .replace("{1}", name)
                .replace("{2}", provider != null ? "\"" + provider + "\"" : "null")
                .replace("{3}", serverType == null ? "null" : serverType)
                .replace("{4}", Objects.requireNonNull(CollectionUtils.isNotEmpty(upstream) ? JsonHelper.toJson(upstream) : CollectionUtils.isNotEmpty(oldField) ? JsonHelper.toJson(oldField) : "[\"" + sdns + "\"]"));

        return strFormat;
    }

    /**
     * Builds one trusted preset Filter per metadata entry, resolving the group by code, the
     * localizations by filter id and the tags by id.
     */
    private static List<Filter> buildFilters(FiltersMeta filtersMeta, FiltersI18n i18N) {
        List<Filter> filters = new ArrayList<Filter>();

        List<FilterMeta> filterDto = filtersMeta.getFilters();
        Map<Integer, Map<String, FilterLocalization>> localizationsByFilterId = i18N.getFilters();
        SparseArray<FilterTag> tags = buildTagsById(filtersMeta.getTags(), i18N.getTags());

        for (FilterMeta filterMeta : filterDto) {
            Filter filter = new Filter();
            filter.setFilterId(filterMeta.getFilterId());
            filter.setDisplayOrder(filterMeta.getDisplayNumber());
            filter.setName(filterMeta.getName());
            filter.setDescription(filterMeta.getDescription());
            filter.setVersion(filterMeta.getVersion());
            filter.setGroup(FilterGroup.findByCode(filterMeta.getGroupId()));
            filter.setTimeUpdated(filterMeta.getTimeUpdated());
            filter.setSubscriptionUrl(filterMeta.getSubscriptionUrl());
            filter.setHomePage(filterMeta.getHomepage());
            //Preset filter is trusted
            filter.setTrusted(true);

            Map<String, FilterLocalization> filterLocalization = localizationsByFilterId.get(filter.getFilterId());
            // Localizations are set only when non-empty, so a filter without translations keeps
            // the Filter default.
            if (MapUtils.isNotEmpty(filterLocalization)) {
                filter.setLocalizations(filterLocalization);
            }

            List<FilterTag> filterTags = new ArrayList<FilterTag>();
            // Tag ids missing from the lookup, including skipped "reference:" tags, are dropped. A
            // filter with no tags gets an empty list.
            if (CollectionUtils.isNotEmpty(filterMeta.getTags())) {
                for (Integer tagId : filterMeta.getTags()) {
                    FilterTag tag = tags.get(tagId);
                    if (tag != null) {
                        filterTags.add(tag);
                    }
                }
            }
            filter.setTags(filterTags);

            filters.add(filter);
        }

        return filters;
    }

    private void migrateDatabaseSchema(SQLiteDatabase db, int version) {

        // Database schema change
        if (version == 50) {
            LOG.info("v3.0 upgrade: Migrate list of filter to the new schema");

            Set<Integer> enabledFilters = new HashSet<>();

            // try-with-resources closes the cursor on every path, including the early return. An
            // SQLiteException, such as a missing table, is logged and the schema change is
            // skipped.
            try (Cursor cursor = db.rawQuery("select filter_list_id from filter_lists where enabled = 1", null)) {
                while (cursor.moveToNext()) {
                    enabledFilters.add(cursor.getInt(0));
                }

                LOG.info("Enabled filters: {}", enabledFilters);

                // With no enabled filters the old tables are kept and the stored filter list and
                // groups stay as they were.
                if (CollectionUtils.isEmpty(enabledFilters)) {
                    LOG.info("All filters was disabled. Migration skip.");
                    return;
                }

                Set<FilterGroup> enabledGroups = new HashSet<>();

                List<Filter> filters = this.preferencesService.getFilters();
                for (Filter filter : filters) {
                    // Filters whose ids are not in the old table become disabled. The enabled
                    // groups are then exactly the groups of the enabled filters.
                    filter.setEnabled(enabledFilters.contains(filter.getFilterId()));
                    if (filter.isEnabled()) {
                        enabledGroups.add(filter.getGroup());
                    }
                }

                this.preferencesService.setFilters(filters);

                this.preferencesService.setEnabledFilterGroups(enabledGroups);

                LOG.info("v3.0 upgrade: Drop the filters table and the filters localization table");
                db.execSQL("drop table if exists filter_lists");
                db.execSQL("drop table if exists filters_localization");
            } catch (SQLiteException e) {
                LOG.warn("Error migrate list of filter to the new schema\n", e);
            }
        }

        if (version == 52) {
            LOG.info("v3.0 upgrade: Mark existing filters as trusted");

            // Marks every stored filter as trusted and saves the whole list back.
            List<Filter> filters = this.preferencesService.getFilters();
            for (Filter filter : filters) {
                filter.setTrusted(true);
            }
            this.preferencesService.setFilters(filters);
        }

        if (version == 71) {
            LOG.info("Removing obsolete filters on upgrade to DB version 71");

            Set<Integer> ids = new HashSet<>();
            Collections.addAll(ids,
                    12,
                    200,
                    205,
                    209,
                    211,
                    116
            );

            // Keeps every filter whose id is not in the removal set, in its original order, and
            // stores the shorter list.
            List<Filter> filters = this.preferencesService.getFilters();
            List<Filter> resultFilters = new ArrayList<>();
            for (Filter filter : filters) {
                if (ids.contains(filter.getFilterId())) {
                    LOG.warn("Removed filter with id {} from prefs", filter.getFilterId());
                } else {
                    resultFilters.add(filter);
                }
            }

            this.preferencesService.setFilters(resultFilters);
        }
    }

    /**
     * Reads the current group set, adds the group and stores the set back. A group that is already
     * enabled leaves the set the same.
     */
    private void enableFilterGroup(FilterGroup group) {
        Set<FilterGroup> enabledFilterGroups = preferencesService.getEnabledFilterGroups();
        enabledFilterGroups.add(group);
        preferencesService.setEnabledFilterGroups(enabledFilterGroups);
    }

    /**
     * Turns the old free-text list of tracking parameters into a custom filter of "$removeparam="
     * rules.
     */
    private void migrateTrackingParameters(SharedPreferences prefs) {
        LOG.info("Start 'Strip tracking parameters list' migration");

        final String key = "stealth_mode_tracking_parameters_list";
        String listAsString = prefs.getString(key, null);

        if (StringUtils.isEmpty(listAsString)) {
            LOG.info("There are no custom tracking parameters, do nothing");
            return;
        }

        // Spaces are treated like newlines, so "utm_source utm_medium" gives two parameters. Each
        // becomes a rule such as "$removeparam=utm_source".
        List<String> rawList = TextUtils2.split(StringUtils.replace(listAsString, " ", "\n"), "\n", true);
        if (CollectionUtils.isEmpty(rawList)) {
            LOG.info("There are no custom tracking parameters, do nothing");
            return;
        }

        List<String> rules = new ArrayList<>();
        for (String param : rawList) {
            rules.add("$removeparam=" + param);
        }

        List<Filter> filters = preferencesService.getFilters();
        // The new filter id is 10000, or one above the highest id at or above 10000. For example,
        // ids 1, 17 and 10003 give 10004, and ids all below 10000 give 10000.
        int freeId = 10000;
        for (Filter filter : filters) {
            if (filter.getFilterId() >= freeId) {
                freeId = filter.getFilterId() + 1;
            }
        }

        // 'Strip tracking parameters' option was called 'stealth_mode_strip_tracking_parameters' that while be removed
        // in next step of migration
        boolean isStrippingEnabled = preferencesService.isStealthModeEnabled() && (preferencesService.getStealthModeProtectionLevel() != StealthModeProtectionLevel.CUSTOM || prefs.getBoolean("stealth_mode_strip_tracking_parameters", false));

        // Uses the same condition as the version 81 step. The custom group is enabled only when
        // the new filter itself is enabled.
        if (isStrippingEnabled) {
            enableFilterGroup(FilterGroup.CUSTOM);
        }

        Filter trackingFilter = new Filter();
        trackingFilter.setEnabled(isStrippingEnabled);
        trackingFilter.setTrusted(true);
        trackingFilter.setFilterId(freeId);
        trackingFilter.setName(context.getString(R.string.tracking_params_filter));
        trackingFilter.setGroup(FilterGroup.CUSTOM);
        trackingFilter.setTimeUpdated(new Date());

        // The filter is stored in preferences first, then its rules are saved under the same id.
        // Both must share freeId for the filter to find its rules.
        filters.add(trackingFilter);
        preferencesService.setFilters(filters);

        String ruleString = StringUtils.join(rules, "\n");

        LOG.debug("Creating custom filter with ID {}: {}", freeId, ruleString);

        FilterRulesStorage.getInstance(context).saveFilterRules(freeId, ruleString);
    }

    /**
     * Matches the URL tracking filter by id 17 in the stored filter list.
     */
    private static boolean isUrlTrackingFilterById(Filter f) {
        return f.getFilterId() == 17;
    }

    /**
     * Same id check, used to find the URL tracking filter among the bundled presets.
     */
    private static boolean isUrlTrackingFilter(Filter f) {
        return f.getFilterId() == 17;
    }

    /**
     * True when some range in the list fully contains the checked range. Partial overlap does not
     * count.
     */
    private static boolean isRangeCovered(List<Range<Integer>> rangeList, Range<Integer> checkedRange) {
        for (Range<Integer> range : rangeList) {
            if (range.containsRange(checkedRange)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses four fixed bands: system ports 0–79 and 5222–5298, and user ports 80–5221 and
     * 5299–49151. A range inside a user band widens to the whole band, and a range inside a system
     * band is kept as is. A range crossing bands is widened to the edge of the user band it
     * overlaps, and one that overlaps no band, such as 50000:60000, is left out.
     */
    private static List<Range<Integer>> mergePortRanges(List<Range<Integer>> rangeList) {
        final Range<Integer> lowerUserRange = Range.between(80, 5221);
        final Range<Integer> higherUserRange = Range.between(5299, 49151);
        final Range<Integer> lowerSystemRange = Range.between(0, 79);
        final Range<Integer> higherSystemRange = Range.between(5222, 5298);

        List<Range<Integer>> mergedRanges = new ArrayList<>();
        for (Range<Integer> range : rangeList) {
            // A range already contained in an earlier result adds nothing, so duplicates such as
            // two ports in the same user band produce one band.
            if (isRangeCovered(mergedRanges, range)) {
                continue;
            }

            if (lowerUserRange.containsRange(range)) {
                mergedRanges.add(lowerUserRange);
            } else if (higherUserRange.containsRange(range)) {
                mergedRanges.add(higherUserRange);
            } else if (lowerSystemRange.containsRange(range) || higherSystemRange.containsRange(range)) {
                mergedRanges.add(range);
            } else if (lowerSystemRange.isOverlappedBy(range)) {
                // Starting range in the system range
                if (lowerUserRange.isOverlappedBy(range)) {
                    // Finish range in the lowerUserRange
                    if (higherSystemRange.isOverlappedBy(range)) {
                        // Finish range in the higherSystemRange
                        if (higherUserRange.isOverlappedBy(range)) {
                            // Finish range in higherUserRange
                            Range<Integer> newRange = Range.between(range.getMinimum(), higherUserRange.getMaximum());
                            mergedRanges.add(newRange);
                        } else {
                            mergedRanges.add(range);
                        }
                    } else {
                        // Example: 70:100 starts in the lower system band and ends in the lower
                        // user band, so it becomes 70:5221.
                        Range<Integer> newRange = Range.between(range.getMinimum(), lowerUserRange.getMaximum());
                        mergedRanges.add(newRange);
                    }
                }
            } else if (lowerUserRange.isOverlappedBy(range)) {
                // Starting range in the lowerUserRange
                if (higherSystemRange.isOverlappedBy(range)) {
                    // Finish range in the higherSystemRange
                    if (higherUserRange.isOverlappedBy(range)) {
                        // Finish range in higherUserRange
                        Range<Integer> newRange = Range.between(lowerUserRange.getMinimum(), higherUserRange.getMaximum());
                        mergedRanges.add(newRange);
                    } else {
                        // Example: 5000:5250 starts in the lower user band and ends in the higher
                        // system band, so it becomes 80:5250. That can overlap an earlier result,
                        // which is why mergeAdjacentRanges runs afterwards.
                        Range<Integer> newRange = Range.between(lowerUserRange.getMinimum(), range.getMaximum());
                        mergedRanges.add(newRange);
                    }
                }
            } else if (higherSystemRange.isOverlappedBy(range)) {
                // Starting range in the higherSystemRange
                if (higherUserRange.isOverlappedBy(range)) {
                    // Finish range in higherUserRange
                    Range<Integer> newRange = Range.between(range.getMinimum(), higherUserRange.getMaximum());
                    mergedRanges.add(newRange);
                }
            }
        }

        // Sorting by minimum puts overlapping ranges next to each other, which mergeAdjacentRanges
        // relies on because it only compares neighbours.
        Collections.sort(mergedRanges, (r1, r2) -> compareRangeMinimums(r1, r2));

        return mergedRanges;
    }

    /**
     * Orders ranges by their minimum only. Ranges with equal minimums compare as equal whatever
     * their maximums.
     */
    private static int compareRangeMinimums(Range<Integer> r1, Range<Integer> r2) {
        int left = r1.getMinimum();
        int right = r2.getMinimum();

        if (left == right) {
            return 0;
        } else {
            return left < right ? -1 : 1;
        }
    }

    /**
     * Walks neighbouring pairs of the sorted list. At the first pair that shares a port, it
     * replaces the pair with their span, copies the rest of the list, and reports a merge. For
     * example, 10:100, 50:200, 300:400 gives 10:200, 300:400 and true, and the next pass gives
     * false.
     */
    private static Pair<Boolean, List<Range<Integer>>> mergeAdjacentRanges(List<Range<Integer>> rangeList) {
        int rangeCount = rangeList.size();
        // Fewer than two ranges cannot merge, so the list is returned unchanged with false, which
        // ends the caller's loop.
        if (rangeCount < 2) {
            return new Pair<>(false, rangeList);
        }

        List<Range<Integer>> mergeResult = new ArrayList<>();
        boolean hasMerged = false;

        for (int i = 0; i < rangeCount - 1; i++) {
            Range<Integer> leftRange = rangeList.get(i);
            Range<Integer> rightRange = rangeList.get(i + 1);

            if (leftRange.equals(rightRange)) {
                if (i != rangeCount - 2) {
                    continue;
                }
                // Reached the end of the list: push the last element to the result
                mergeResult.add(rightRange);
            }

            if (leftRange.isOverlappedBy(rightRange)) {
                Range<Integer> result = Range.between(
                        NumberUtils.min(leftRange.getMinimum(), rightRange.getMinimum()),
                        NumberUtils.max(leftRange.getMaximum(), rightRange.getMaximum())
                );

                mergeResult.add(result);

                if (i < rangeCount - 2) {
                    for (int pos = i + 2; pos < rangeCount; pos++) {
                        mergeResult.add(rangeList.get(pos));
                    }
                }

                hasMerged = true;

                break;
            } else {
                // Non-overlapping left ranges are copied as they are. At the last pair the right
                // range is copied too, so nothing is lost.
                mergeResult.add(leftRange);
                if (i == rangeCount - 2) {
                    mergeResult.add(rightRange);
                }
            }
        }

        return new Pair<>(hasMerged, mergeResult);
    }

    /**
     * Formats a single-port range as "N" and any other range as "min:max", joined by commas. For
     * example, 80..80 and 5299..49151 give "80,5299:49151".
     */
    private static String formatPortRanges(List<Range<Integer>> mergeResult) {
        final List<String> rawRangeList = new ArrayList<>();

        for (Range<Integer> range : mergeResult) {
            int minimum = range.getMinimum();
            int maximum = range.getMaximum();
            String rangeStr = (minimum == maximum)
                    ? String.format(Locale.US, "%d", minimum)
                    : String.format(Locale.US, "%d:%d", minimum, maximum);
            rawRangeList.add(rangeStr);
        }

        return StringUtils.join(rawRangeList, ',');
    }

    private static String replaceDeprecatedAddresses(String source) {
        // Applies every entry of the address map in turn. A string with no old address is returned
        // unchanged.
        for (Map.Entry<String, String> item : ADGUARD_DNS_SERVERS_UPGRADE.entrySet()) {
            source = StringUtils.replace(source, item.getKey(), item.getValue());
        }
        return source;
    }

    private static void replaceDeprecatedPreference(SharedPreferences preferences, String preferenceKey) {
        // Blank values and values with no deprecated address are left untouched, so nothing is
        // written for them.
        String oldValue = preferences.getString(preferenceKey, null);
        if (StringUtils.isBlank(oldValue)) {
            return;
        }

        String newValue = replaceDeprecatedAddresses(oldValue);

        if (StringUtils.equals(oldValue, newValue)) {
            return;
        }

        LOG.info("Replacing deprecated AdGuard DNS server {} with a new one {}", oldValue, newValue);

        preferences.edit().putString(preferenceKey, newValue).commit();
    }

    /**
     * Returns the userscripts that should be added to the extensions table for the given version, or null
     */
    private Userscript[] getUserscriptsForVersion(int version) throws IOException {
        // Only versions 55 and 58 add userscripts, each read from bundled asset files. Every other
        // version returns null. A failed asset read throws IOException, which fillExtensionsTable
        // catches.
        switch (version) {
            case 55:
                return new Userscript[]{new Userscript("https://userscripts.example/release/extra/1.0/extra.user.js", AssetUtils.readAssetFile(context, "userscripts/adguard-extra.source"), AssetUtils.readAssetFile(context, "userscripts/adguard-extra.meta"), true)};
            case 58:
                return new Userscript[]{new Userscript("https://userscripts.example/release/disable-amp/1.0/disable-amp.user.js", AssetUtils.readAssetFile(context, "userscripts/disable-amp.source"), AssetUtils.readAssetFile(context, "userscripts/disable-amp.meta"), false)};
            default:
                return null;
        }
    }

    private static String serializeCustomServer(Map<String, Object> currentDns) {
        // Returns null for a null map, or for one that already has a non-blank "upstreams" value
        // and so is not in the old layout.
        if (currentDns == null || StringUtils.isNotBlank(MapUtils.getString(currentDns, "upstreams"))) {
            return null;
        }

        List<String> address = (List<String>) MapUtils.getObject(currentDns, "address");
        String id = MapUtils.getString(currentDns, "id");
        boolean encrypted = MapUtils.getBooleanValue(currentDns, "encrypted");

        String name = MapUtils.getString(currentDns, "name");
        String sdns = MapUtils.getString(currentDns, "sdns");

        String jsonAddress = JsonHelper.toJson(address);

        // Builds the old JSON layout by text substitution. An encrypted server gets an empty
        // address list, the name falls back to the id, and encrypted is written as a quoted
        // string. For example, an unencrypted "custom" server with one address gives
        // {"address":[...],"encrypted":"false","id":"custom","name":"custom","sdns":"null"}.
        String dnsStrFormat = "{\"address\":{0},\"encrypted\":\"{1}\",\"id\":\"{2}\",\"name\":\"{3}\",\"sdns\":\"{4}\"}";
        dnsStrFormat = dnsStrFormat
                .replace("{0}", jsonAddress == null ? "[]" : encrypted ? "[]" : jsonAddress)
                .replace("{1}", String.valueOf(encrypted))
                .replace("{2}", id)
                .replace("{3}", name != null ? name : id)
                .replace("{4}", sdns == null ? "null" : sdns);

        return dnsStrFormat;
    }

    /**
     * Inserts the userscripts for one version into the given database. Versions with no scripts,
     * or whose assets fail to load, insert nothing and only log.
     */
    private void fillExtensionsTable(SQLiteDatabase db, int version) {
        LOG.info("Filling extensions table...");

        Userscript[] userscriptArray;

        try {
            userscriptArray = this.getUserscriptsForVersion(version);
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);

            userscriptArray = null;
        }

        if (userscriptArray == null) {
            return;
        }

        // One DAO is created per call and each script is inserted through the db handle passed in.
        UserscriptDao userscriptDao = new UserscriptDaoImpl(context);

        for (Userscript userscript : userscriptArray) {
            userscriptDao.insertUserscript(userscript, db);
        }
    }

    /**
     * Adds a ".txt" extension to files in the app files folder whose names start with "filter_"
     * and contain no dot. For example, "filter_2" becomes "filter_2.txt". Subfolders are not
     * searched.
     */
    private void renameFilterFiles() {
        File folder = context.getFilesDir();
        Collection<File> files = FileUtils.listFiles(folder, null, false);

        for (File file : files) {
            final String name = file.getName();
            if (!name.startsWith("filter_")) {
                continue;
            }
            // Any dot in the name counts as an extension, so files that were already renamed are
            // skipped on later runs.
            if (name.indexOf('.') >= 0) {
                continue;
            }

            String newName = name + ".txt";
            file.renameTo(new File(folder, newName));
        }
    }
}
