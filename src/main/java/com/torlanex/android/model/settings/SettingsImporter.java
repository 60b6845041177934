/*
 * Converts between settings backup JSON and the app's live configuration, in both directions. On
 * import, importFromJson works out the backup's scheme version, accepting 33 to 81. It then either
 * reads the JSON into one of three DTO shapes or hands the raw map to the legacy parser. Older
 * shapes are migrated into a Settings object stamped 81 before the upgraders run. On export,
 * readFromPreferences fills a Settings from default SharedPreferences and app services, and toJson
 * serializes it. Both directions share one static ObjectMapper, and the legacy parser removes keys
 * from the map as it goes, so each later step sees only what earlier steps left.
 */
package com.torlanex.android.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torlanex.android.AppComponents;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.settings.dto.DnsServersUpgrader;
import com.torlanex.android.model.settings.dto.PreferencesUpgrader;
import com.torlanex.android.model.settings.dto.Settings;
import com.torlanex.android.model.settings.dto.SettingsBase;
import com.torlanex.android.model.settings.dto.SettingsTarget;
import com.torlanex.android.model.settings.dto.converter.DnsInfoConverter;
import com.torlanex.android.model.settings.dto.converter.FilterConverter;
import com.torlanex.android.model.settings.dto.converter.SettingsMigrationHelper;
import com.torlanex.android.model.settings.dto.converter.UserscriptConverter;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfo;
import com.torlanex.android.model.settings.dto.deprecated.settings.SettingsV61V62;
import com.torlanex.android.model.settings.dto.deprecated.settings.SettingsV63V69;
import com.torlanex.android.model.settings.dto.deprecated.userscript.DeprecatedUserscriptWrapper;
import com.torlanex.android.model.settings.dto.filters.SettingsFiltersConfiguration;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.kit.json.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class imports advanced settings from json and exports SharedPreferences to json.
 */
public class SettingsImporter {

    /**
     * Shared by every instance for both reading backups and writing exports; the static block
     * below configures it once, when the class loads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger logger = LoggerFactory.getLogger(SettingsImporter.class);

    /**
     * Used to reach the default SharedPreferences and AppComponents services, and handed on to the
     * DNS migration and provider lookup.
     */
    private Context context;

    static {
        // Backups carrying properties that the DTO classes do not declare still load; those
        // properties are dropped instead of failing the read.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A JSON null for a primitive field leaves the Java default (0, false) instead of aborting
        // the read.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        // A lone value where a list is expected is read as a one-element list.
        objectMapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        // Fields are read and written directly whatever their visibility, so the DTOs need no
        // getters or setters for Jackson.
        objectMapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY); // fields of any visibility
        // Because NON_EMPTY is set last, exported JSON leaves out null values as well as empty
        // strings, collections and maps.
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
    }

    public SettingsImporter(@NotNull Context context) {
        this.context = context;
    }

    /**
     * Parse scheme version < 61
     */
    private Settings parseLegacySettings(@NotNull Map<String, Object> preferences, int schemeVersion) {
        // Runs on the raw map before any key is extracted, so every extraction below reads the map
        // as this call leaves it.
        SettingsConverter.convertPreferences(context, preferences, schemeVersion);

        Map<String, Long> longPreferences = new HashMap<>();
        Map<String, Integer> intPreferences = new HashMap<>();
        Map<String, String> stringPreferences = new HashMap<>();
        Map<String, Boolean> booleanPreferences = new HashMap<>();
        Map<String, Set<String>> stringSetPreferences = new HashMap<>();

        // Extract all preferences
        extractMapValues(preferences, longPreferences, SettingKeys.longKeys, MapUtils::getLong);
        // Each call removes the keys it takes, so a key listed in more than one key set goes to
        // the first map that claims it. The filter, DNS, app rule and proxy parsers below see only
        // the keys left over.
        extractMapValues(preferences, intPreferences, SettingKeys.integerKeys, MapUtils::getInteger);
        extractMapValues(preferences, stringPreferences, SettingKeys.stringKeys, MapUtils::getString);
        extractMapValues(preferences, booleanPreferences, SettingKeys.booleanKeys, MapUtils::getBoolean);
        // For a key that is present but not a non-empty collection of strings, StringSetExtractor
        // returns null, and that null is still stored. For example, "someKey": [] gives an entry
        // mapped to null.
        extractMapValues(preferences, stringSetPreferences, SettingKeys.setKeys, new StringSetExtractor());

        // Returns null when the backup has no filter list. In that case enabled groups and DNS
        // filters are not read either, because only this call triggers their parsing.
        SettingsFiltersConfiguration settingsFiltersConfiguration = parseFiltersConfiguration(preferences);

        // The single DNS info and the DNS info list are both read according to the scheme version,
        // then turned below into the selected server and the server list.
        DnsInfo dnsInfo = SettingsConverter.readDnsInfo(context, preferences, schemeVersion);
        List<DnsInfo> dnsInfos = SettingsConverter.readDnsInfoList(preferences, dnsInfo, schemeVersion);

        // The provider lookup is given the app language currently set on this device, normalized,
        // not one taken from the backup.
        String language = LocaleUtils.normalize(AppComponents.getInstance(context).preferencesService.getLanguage());
        Pair<DnsServer, List<DnsServer>> dnsServers = DnsInfoConverter.convertToServers(dnsInfo, dnsInfos, new DnsProviderLookup(context, language));
        // App rules and outbound proxies always come back as lists, possibly empty, while
        // userscripts can be null.
        List<AppRules> appRules = parseAppRules(preferences);
        List<FilteringConfiguration> outboundProxies = parseOutboundProxies(preferences);
        List<Userscript> userscripts = parseUserscripts(preferences);

        Settings settings = new Settings();
        settings.setBooleanPreferences(booleanPreferences);
        settings.setStringPreferences(stringPreferences);
        settings.setIntPreferences(intPreferences);
        settings.setLongPreferences(longPreferences);
        settings.setStringSetPreferences(stringSetPreferences);

        // The pair's first element is the selected server and its second is the full server list.
        settings.setDnsServer(dnsServers.first);
        settings.setDnsServersList(dnsServers.second);
        settings.setAppRulesSettings(appRules);
        settings.setOutboundProxies(outboundProxies);
        settings.setSettingsFiltersConfiguration(settingsFiltersConfiguration);
        settings.setUserscripts(userscripts);

        return settings;
    }

    /**
     * Reads the "userscripts" list without removing it from the map, unlike the other parsers
     * here. Returns null when the key is absent or the list is empty, and otherwise a list that
     * may still end up empty. Each entry map is written back to JSON and read as the deprecated
     * wrapper, then converted. A wrapper that fails to parse is logged, while a conversion that
     * yields null is dropped silently.
     */
    @Nullable
    private static List<Userscript> parseUserscripts(@NotNull Map<String, Object> preferences) {
        if (preferences.containsKey("userscripts")) {
            // Entries are expected to be JSON objects, which the map parser delivers as maps.
            List<Map> userscriptMaps = (List<Map>) preferences.get("userscripts");

            if (!CollectionUtils.isEmpty(userscriptMaps)) {
                logger.info("Importing userscripts, size is: {}", userscriptMaps.size());

                List<Userscript> userscripts = new ArrayList<>(userscriptMaps.size());

                for (Map userscriptMap : userscriptMaps) {
                    String json = JsonHelper.toJson(userscriptMap);
                    DeprecatedUserscriptWrapper wrapper = JsonHelper.fromJson(json, DeprecatedUserscriptWrapper.class);

                    if (wrapper != null) {
                        Userscript userscript = UserscriptConverter.convert(wrapper);
                        if (userscript != null) {
                            userscripts.add(userscript);
                        }
                    }
                    else {
                        logger.warn("DeprecatedUserscriptWrapper cannot be parsed, value {}", userscriptMap);
                    }
                }

                return userscripts;
            }
        }

        return null;
    }

    /**
     * The selected DNS server is stored as one JSON string. A missing key or a blank string leaves
     * the server in settings untouched.
     */
    private static void loadDnsServer(@NotNull SharedPreferences sharedPreferences, @NotNull Settings settings) {
        if (isKeyMissing(sharedPreferences, PreferencesService.Options.KEY_DNS_SERVER_INFO.toString())) {
            return;
        }

        String jsonDnsServerInfo = sharedPreferences.getString(PreferencesService.Options.KEY_DNS_SERVER_INFO.toString(), "");
        if (StringUtils.isNotBlank(jsonDnsServerInfo)) {
            DnsServer dnsServer = JsonHelper.fromJson(jsonDnsServerInfo, DnsServer.class);
            settings.setDnsServer(dnsServer);
        }
    }

    /**
     * Proxies are stored as a set of JSON strings. Entries that fail to parse are dropped without
     * logging, and an empty stored set leaves the proxy field untouched. The list follows the
     * stored set's iteration order.
     */
    private static void loadOutboundProxies(@NotNull SharedPreferences sharedPreferences, @NotNull SettingsBase settings) {
        if (isKeyMissing(sharedPreferences, PreferencesService.Options.KEY_OUTBOUND_PROXY_LIST.toString())) {
            return;
        }

        Set<String> filteringOutboundProxies = sharedPreferences.getStringSet(PreferencesService.Options.KEY_OUTBOUND_PROXY_LIST.toString(), new HashSet<>());

        if (CollectionUtils.isNotEmpty(filteringOutboundProxies)) {
            List<FilteringConfiguration> outboundProxies = new ArrayList<>();
            for (String outboundProxy : filteringOutboundProxies) {
                FilteringConfiguration parsedProxy = JsonHelper.fromJson(outboundProxy, FilteringConfiguration.class);
                if (parsedProxy != null) {
                    outboundProxies.add(parsedProxy);
                }
            }
            settings.setOutboundProxies(outboundProxies);
        }
    }

    /**
     * Copies every typed preference key from SharedPreferences into five maps and installs them on
     * settings, replacing any maps it already had. When requiresPremiumFeature is true, keys in
     * SettingKeys.premiumKeys are left out; readFromPreferences passes its
     * excludePremiumPreferences flag in here.
     */
    private void loadPreferences(@NotNull SharedPreferences sharedPreferences, @NotNull SettingsBase settings, boolean requiresPremiumFeature) {

        Map<String, Boolean> booleansMap = new HashMap<>();
        Map<String, Integer> intMap = new HashMap<>();
        Map<String, String> stringMap = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        Map<String, Set<String>> setMap = new HashMap<>();

        // readPreferences skips absent keys, so these defaults only fill the getter signatures and
        // never end up in a map.
        readPreferences(sharedPreferences, booleansMap, SettingKeys.booleanKeys, sharedPreferences::getBoolean, false, requiresPremiumFeature);
        readPreferences(sharedPreferences, intMap, SettingKeys.integerKeys, sharedPreferences::getInt, 0, requiresPremiumFeature);
        readPreferences(sharedPreferences, stringMap, SettingKeys.stringKeys, sharedPreferences::getString, "", requiresPremiumFeature);
        readPreferences(sharedPreferences, longMap, SettingKeys.longKeys, sharedPreferences::getLong, 0L, requiresPremiumFeature);
        readPreferences(sharedPreferences, setMap, SettingKeys.setKeys, sharedPreferences::getStringSet, new HashSet<>(), requiresPremiumFeature);

        settings.setBooleanPreferences(booleansMap);
        settings.setIntPreferences(intMap);
        settings.setStringPreferences(stringMap);
        settings.setLongPreferences(longMap);
        settings.setStringSetPreferences(setMap);
    }

    /**
     * For each key, skips it when SharedPreferences lacks it, or when it is a premium key and the
     * flag is set; otherwise it reads the key through the extractor. A missing preference
     * therefore produces no map entry at all, not an entry holding the default.
     */
    private <K> void readPreferences(
            @NotNull SharedPreferences sharedPreferences,
            @NotNull Map<String, K> valuesMap,
            @NotNull Set<String> keys,
            @NotNull PreferenceExtractor<K> preferenceExtractor,
            K defaultValue, boolean requiresPremiumFeature
    ) {
        for (final String key : keys) {

            boolean skipped = isKeyMissing(sharedPreferences, key);

            if (!skipped && SettingKeys.premiumKeys.contains(key) && requiresPremiumFeature) {
                skipped = true;
            }

            if (skipped) {
                continue;
            }

            try {
                K value = preferenceExtractor.extract(key, defaultValue);
                valuesMap.put(key, value);
            } catch (ClassCastException e) {
                throw new ClassCastException("Failed to cast shared preference with key " + key + ":\n" + e);
            }
        }
    }

    /**
     * A null or empty list leaves the userscripts field unset, so NON_EMPTY serialization omits it
     * from the export.
     */
    private void loadUserscripts(@NotNull Settings settings) {
        List<Userscript> userscripts = AppComponents.getInstance(context).userscriptManager.getUserscripts();
        if (CollectionUtils.isEmpty(userscripts)) {
            return;
        }

        settings.setUserscripts(userscripts);
    }

    /**
     * Always set, even to an empty list, unlike userscripts.
     */
    private void loadAppRules(@NotNull SettingsBase settings) {
        List<AppRules> appRules = AppComponents.getInstance(context).ruleService.getAppRules();
        settings.setAppRulesSettings(appRules);
    }

    /**
     * Builds a fresh filter configuration and replaces the one on the target. Filters with ids
     * below 10,000 are recorded only as id plus enabled flag, while ids of 10,000 and above are
     * exported in full as custom filters. For example, id 9999 becomes (9999, enabled) and id
     * 10000 becomes a full custom-filter entry. Every DNS filter is exported whole. Enabled groups
     * are stored as their enum names, and an empty set leaves the groups unset.
     */
    private void loadFilters(@NotNull SettingsTarget settingsTarget) {
        FilterConverter filterConverter = new FilterConverter();
        AppComponents appComponents = AppComponents.getInstance(context);
        List<Filter> filters = appComponents.preferencesService.getFilters();
        SettingsFiltersConfiguration settingsFiltersConfiguration = new SettingsFiltersConfiguration();

        for (Filter filter : filters) {
            int filterId = filter.getFilterId();
            if (filterId < 10_000) {
                settingsFiltersConfiguration.addFilter(filterId, filter.isEnabled());
            } else {
                settingsFiltersConfiguration.addCustomFilter(filterConverter.toExportCustomFilter(filter));
            }
        }

        List<DnsFilter> dnsFilters = appComponents.dnsFilterService.getFilters();
        for (DnsFilter dnsFilter : dnsFilters) {
            settingsFiltersConfiguration.addDnsFilter(filterConverter.toExportFilter(dnsFilter));
        }

        Set<FilterGroup> enabledGroups = appComponents.preferencesService.getEnabledFilterGroups();
        if (CollectionUtils.isNotEmpty(enabledGroups)) {
            Set<String> enabledGroupsStrings = new HashSet<>();
            for (FilterGroup enabledGroup : enabledGroups) {
                enabledGroupsStrings.add(enabledGroup.name());
            }

            settingsFiltersConfiguration.setEnabledGroups(enabledGroupsStrings);
        }

        settingsTarget.setSettingsFiltersConfiguration(settingsFiltersConfiguration);
    }

    /**
     * Import-side mirror of loadFilters: each row is a JSON string, split at the same 10,000 id
     * boundary. Rows that fail to parse are logged and skipped.
     */
    private static void parseFilters(@NotNull SettingsFiltersConfiguration filtersConfiguration, @NotNull List<String> filtersList) {
        for (String row : filtersList) {
            Filter filter = JsonHelper.fromJson(row, Filter.class);
            if (filter == null) {
                logger.warn("Bad filter json: {}", row);
                continue;
            }

            int filterId = filter.getFilterId();
            // Default filter
            if (filterId < 10_000) {
                logger.debug("Default filter with id {} is {}", filterId, filter.isEnabled() ? "enabled" : "disabled");
                filtersConfiguration.addFilter(filter.getFilterId(), filter.isEnabled());
            }
            // Custom filter
            else {
                logger.debug("Add Custom filter with id {} to filtersConfiguration", filterId);
                FilterConverter filterConverter = new FilterConverter();
                filtersConfiguration.addCustomFilter(filterConverter.toExportCustomFilter(filter));
            }
        }
    }

    /**
     * Takes the DNS filter list out of the map. A missing key or a null value adds no DNS filters.
     * Each row is parsed from JSON, and bad rows are logged and skipped.
     */
    private static void parseDnsFilters(@NotNull SettingsFiltersConfiguration filtersConfiguration, @NotNull Map<String, Object> preferences) {
        if (!preferences.containsKey(PreferencesService.Options.KEY_DNS_FILTER_LIST.toString())) {
            return;
        }

        List<String> dnsFilters = (List<String>) preferences.remove(PreferencesService.Options.KEY_DNS_FILTER_LIST.toString());
        if (dnsFilters == null) {
            return;
        }

        for (String row : dnsFilters) {
            DnsFilter dnsFilter = JsonHelper.fromJson(row, DnsFilter.class);
            if (dnsFilter == null) {
                logger.warn("Bad DNS filter json: {}", row);
                continue;
            }

            FilterConverter filterConverter = new FilterConverter();
            filtersConfiguration.addDnsFilter(filterConverter.toExportFilter(dnsFilter));
        }
    }


    /**
     * Extract values from preferences map and place them in another map.
     * @param map Preference map, not null
     * @param placeTo Map, where the result values will be placed
     * @param keys Keys to extract. This keys will be removed from preferences map.
     * @param mapValueExtractor Extractor for value conversion
     * @param <K> Resulting type of extracted values
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private static <K> void extractMapValues(@NotNull Map<String, Object> map, @NotNull Map<String, K> placeTo, @NotNull Set<String> keys, @NotNull MapValueExtractor<K> mapValueExtractor) {
        // Only keys present in the map produce an entry, and each key is removed after extraction
        // so that later parsers do not see it again.
        for (final String key : keys) {
            if (map.containsKey(key)) {
                K result = mapValueExtractor.extract(map, key);
                placeTo.put(key, result);
                map.remove(key);
            }
        }
    }

    private static boolean isKeyMissing(@NotNull SharedPreferences sharedPreferences, @NotNull String key) {
        return !sharedPreferences.contains(key);
    }

    /**
     * Removes "app_rules" from the map and always returns a list, which is empty when the key is
     * absent. Each entry map is written back to JSON and read as AppRules, and failures are logged
     * and skipped.
     */
    private static List<AppRules> parseAppRules(@NotNull Map<String, Object> preferences) {
        List<Map> appRulesMaps = (List<Map>) preferences.remove("app_rules");
        List<AppRules> filteringAppRules = new ArrayList<>();
        if (appRulesMaps != null) {
            for (Map appRulesMap : appRulesMaps) {
                String json = JsonHelper.toJson(appRulesMap);
                AppRules parsedRules = JsonHelper.fromJson(json, AppRules.class);
                if (parsedRules != null) {
                    filteringAppRules.add(parsedRules);
                }
                else {
                    logger.warn("The following app rules cannot be parsed: " + json);
                }
            }
        }

        return filteringAppRules;
    }

    /**
     * Same pattern as loadOutboundProxies: a stored set of DnsServer JSON strings, where
     * unparseable entries are dropped and an empty set leaves the list untouched.
     */
    private static void loadCustomDnsServers(@NotNull SharedPreferences sharedPreferences, @NotNull Settings settings) {
        if (isKeyMissing(sharedPreferences, PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString())) {
            return;
        }

        // Set of custom DNS servers (Set of DnsServer json objects)
        Set<String> dnsServers = sharedPreferences.getStringSet(PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), new HashSet<>());

        if (CollectionUtils.isNotEmpty(dnsServers)) {
            List<DnsServer> dnsServerList = new ArrayList<>();

            for (String dnsServer : dnsServers) {
                DnsServer parsed = JsonHelper.fromJson(dnsServer, DnsServer.class);

                if (parsed != null) {
                    dnsServerList.add(parsed);
                }
            }
            settings.setDnsServersList(dnsServerList);
        }
    }

    /**
     * Called only after the filter list has been parsed. A missing key logs a warning and leaves
     * groups unset. The list is copied into a set, so duplicates collapse; for example ["A", "A",
     * "B"] becomes {A, B}.
     */
    private static void parseFilterGroups(@NotNull SettingsFiltersConfiguration filtersConfiguration, @NotNull Map<String, Object> preferences) {
        boolean containsKey = preferences.containsKey(PreferencesService.Options.KEY_FILTER_GROUP.toString());
        if (!containsKey) {
            logger.warn("No enabled filter groups in imported preferences");
            return;
        }

        List<String> enabledFilterGroups = (List<String>) preferences.remove(PreferencesService.Options.KEY_FILTER_GROUP.toString());
        if (enabledFilterGroups != null) {
            Set<String> enabledGroupsSet = new HashSet<>();
            CollectionUtils.addAll(enabledGroupsSet, enabledFilterGroups);
            filtersConfiguration.setEnabledGroups(enabledGroupsSet);
        } else {
            logger.warn("Invalid value for enabled filter groups!");
        }
    }

    /**
     * Like parseAppRules, except that entries are JSON strings, not maps. The key is removed and a
     * list is always returned.
     */
    private static List<FilteringConfiguration> parseOutboundProxies(@NotNull Map<String, Object> preferences) {
        List<String> filteringOutboundProxies = (List<String>) preferences.remove(PreferencesService.Options.KEY_OUTBOUND_PROXY_LIST.toString());
        List<FilteringConfiguration> filteringConfigurations = new ArrayList<>();
        if (filteringOutboundProxies != null) {
            for (String outboundProxy : filteringOutboundProxies) {
                FilteringConfiguration parsedProxy = JsonHelper.fromJson(outboundProxy, FilteringConfiguration.class);
                if (parsedProxy != null) {
                    filteringConfigurations.add(parsedProxy);
                }
                else {
                    logger.warn("The following proxy cannot be parsed: " + outboundProxy);
                }
            }
        }

        return filteringConfigurations;
    }

    /**
     * Returns null when the filter list key is missing or holds null. Otherwise it parses filters,
     * then groups, then DNS filters, each step removing its own key from the map.
     */
    private static SettingsFiltersConfiguration parseFiltersConfiguration(@NotNull Map<String, Object> preferences) {
        if (!preferences.containsKey(PreferencesService.Options.KEY_FILTER_LIST.toString())) {
            return null;
        }

        List<String> filters = (List<String>) preferences.remove(PreferencesService.Options.KEY_FILTER_LIST.toString());
        if (filters == null) {
            return null;
        }

        SettingsFiltersConfiguration filtersConfiguration = new SettingsFiltersConfiguration();

        parseFilters(filtersConfiguration, filters);
        parseFilterGroups(filtersConfiguration, preferences);
        parseDnsFilters(filtersConfiguration, preferences);

        return filtersConfiguration;
    }

    /**
     * Import settings from json string
     */
    @Nullable
    public final Settings importFromJson(String json) {
        // A null parse result, for example from input that is not a JSON object, ends the import
        // with null.
        Map<String, Object> map = JsonHelper.fromJson(json, Map.class);
        if (map == null) {
            return null;
        }

        // Stays -1 on any path that never assigns a version, and -1 fails the range check below,
        // so such backups are rejected.
        int version = -1;
        if (map != null) {
            Object schemeVersionObj = map.get("schemeVersion");

            // If version exists in map
            if (schemeVersionObj instanceof Integer) {
                // A top-level integer is taken as is; for example schemeVersion 75 selects the
                // Settings class. A version outside 33 to 81 is rejected below.
                version = (int) schemeVersionObj;
            }
            else {
                @SuppressWarnings("unchecked") Map<String, Object> header = (Map<String, Object>) map.get("info");

                // Legacy version of scheme
                if (header == null) {
                    // With neither a top-level version nor an info header, the backup is treated
                    // as the oldest scheme, 33, and goes through the legacy parser.
                    version = 33;
                }
                // New version of scheme, read version
                else {
                    logger.info("Got info header with size {}", header.size());

                    String schemeName = (String) header.get("name");
                    // The header name must equal the expected scheme name, ignoring case; any
                    // other name leaves the version at -1.
                    if (!StringUtils.isEmpty(schemeName) && StringUtils.equalsIgnoreCase(schemeName, "AdGuard for Android settings")) {

                        String versionText = (String) header.get("scheme_version");
                        // A missing or non-numeric scheme_version reads as 33.
                        int backupVersion = NumberUtils.toInt(versionText, 33);

                        // A backup newer than 81 is only logged, and its version stays at -1, so
                        // the range check rejects it.
                        if (backupVersion > 81) {
                            logger.warn("Trying to import settings from newer version: Backup version {}, Current version: {}", backupVersion, 81);
                        }
                        else {
                            version = backupVersion;
                        }
                    }
                    else {
                        logger.warn("Trying to import settings with unknown name: {}", schemeName);
                    }
                }
            }
        }

        // Only versions 33 to 81 inclusive go on to parsing.
        if (version > 81 || version < 33) {
            return null;
        }

        Class<?> parseClass = null;

        // Versions 70 to 81 read straight into Settings, 63 to 69 into SettingsV63V69, and 61 to
        // 62 into SettingsV61V62; 33 to 60 leave parseClass null. For example, version 65 takes
        // the V63V69 branch.
        if (version >= 70) {
            parseClass = Settings.class;
        }
        else if (version >= 63) {
            parseClass = SettingsV63V69.class;
        }
        else if (version >= 61) {
            parseClass = SettingsV61V62.class;
        }

        if (parseClass == null) {
            // This legacy path returns without the DNS and preference upgraders that the typed
            // branches run below.
            return parseLegacySettings(map, version);
        }
        else {
            try {
                Settings settings = null;

                if (parseClass == Settings.class) {
                    // Read from the original JSON string, not from the map, which this path never
                    // modifies.
                    settings = (Settings) objectMapper.readValue(json, parseClass);
                }
                else if (parseClass == SettingsV63V69.class) {
                    SettingsV63V69 rawSettings = (SettingsV63V69) objectMapper.readValue(json, parseClass);
                    if (rawSettings == null) {
                        logger.warn("Failed to deserialize json to Settings class");
                        return null;
                    }

                    // The older shape is copied into a fresh Settings in a fixed order: base
                    // fields, then general migration, then DNS migration (which needs the
                    // context). The result is stamped 81.
                    settings = new Settings();
                    SettingsMigrationHelper.copyBaseSettings(settings, rawSettings);
                    SettingsMigrationHelper.migrateSettings(settings, rawSettings);
                    SettingsMigrationHelper.migrateDnsSettings(context, settings, rawSettings);
                    settings.setUserscripts(rawSettings.getUserscripts());
                    settings.setSchemeVersion(81);
                }
                else if (parseClass == SettingsV61V62.class) {
                    SettingsV61V62 rawSettings = (SettingsV61V62) objectMapper.readValue(json, parseClass);
                    if (rawSettings == null) {
                        logger.warn("Failed to deserialize json to Settings class");
                        return null;
                    }

                    // A zero scheme version field is accepted only when the detected version is
                    // 61, in which case the raw map goes through the legacy parser. For example, a
                    // detected version of 62 with a zero field returns null.
                    if (rawSettings.getSchemeVersion() == 0) {
                        if (version != 61) {
                            logger.warn("Invalid version in settings json: {}", rawSettings.getSchemeVersion());
                            return null;
                        }

                        settings = parseLegacySettings(map, version);
                    }
                    else {
                        settings = new Settings();
                        SettingsMigrationHelper.copyBaseSettings(settings, rawSettings);
                        SettingsMigrationHelper.migrateSettings(settings, rawSettings);

                        // Each deprecated userscript is converted, and conversions that yield null
                        // are dropped; a null list leaves userscripts unset.
                        List<DeprecatedUserscriptWrapper> deprecatedUserscripts = rawSettings.getUserscripts();
                        if (deprecatedUserscripts != null) {
                            List<Userscript> userscripts = new ArrayList<>();
                            for (DeprecatedUserscriptWrapper wrapper : deprecatedUserscripts) {
                                Userscript userscript = UserscriptConverter.convert(wrapper);
                                if (userscript != null) {
                                    userscripts.add(userscript);
                                }
                            }
                            settings.setUserscripts(userscripts);
                        }

                        SettingsMigrationHelper.migrateDnsSettings(context, settings, rawSettings);
                        settings.setSchemeVersion(81);
                    }
                }

                // Runs for every branch inside this try, including the version 61 legacy fallback.
                // PreferencesUpgrader receives the detected backup version, not 81.
                DnsServersUpgrader.INSTANCE.upgrade(settings);
                PreferencesUpgrader.INSTANCE.upgrade(settings, version);

                return settings;
            }
            catch (IOException e) {
                // An IOException from readValue is logged here, and the method then returns null.
                logger.warn("Failed to read json to {} class:\n", parseClass, e);
            }
        }

        return null;
    }

    /**
     * Fetch SharedPreferences to Settings object
     */
    @NotNull
    public final Settings readFromPreferences(boolean excludePremiumPreferences) {
        // The same default store that loadPreferences and the DNS and proxy loaders read.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Settings settings = new Settings();
        // Exports are always stamped 81, so a later importFromJson of this output takes the
        // top-level integer path and reads straight into Settings.
        settings.setSchemeVersion(81);

        // loadPreferences replaces all five preference maps, while each later loader fills its own
        // separate field.
        loadPreferences(sharedPreferences, settings, excludePremiumPreferences);
        loadCustomDnsServers(sharedPreferences, settings);
        loadDnsServer(sharedPreferences, settings);
        loadOutboundProxies(sharedPreferences, settings);
        loadAppRules(settings);
        loadFilters(settings);

        loadUserscripts(settings);

        return settings;
    }

    /**
     * Serialize advanced settings to json.
     * Reads settings with {@link #readFromPreferences(boolean)} and serializes the resulting Settings object to json.
     */
    @Nullable
    public final String toJson(boolean prettyPrint, boolean excludePremiumPreferences) {

        try {
            // Called inside the try, so a ClassCastException from a preference stored with an
            // unexpected type makes toJson return null instead of throwing.
            Settings settings = readFromPreferences(excludePremiumPreferences);

            String json;
            if (prettyPrint) {
                // Pretty printing only changes layout; both branches use the same mapper
                // configuration and produce the same content.
                ObjectWriter writer = objectMapper.writerWithDefaultPrettyPrinter();
                json = writer.writeValueAsString(settings);
            } else {
                json = objectMapper.writeValueAsString(settings);
            }

            logger.debug("Deserializing settings to JSON was successful.");

            return json;
        } catch (IOException | ClassCastException e) {
            logger.error("Error deserializing settings to JSON!", e);
        }
        return null;
    }

    /**
     * Adapts SharedPreferences getters of the form (key, default) so readPreferences can handle
     * every value type with one loop.
     */
    interface PreferenceExtractor<T> {
        T extract(String key, T defaultValue);
    }

    /**
     * Adapts MapUtils getters and StringSetExtractor so extractMapValues can pull each value type
     * from the raw backup map.
     */
    interface MapValueExtractor<T> {
        T extract(Map<String, Object> map, String key);
    }

    /**
     * Turns a collection value into a new HashSet of strings, so duplicates collapse; for example
     * ["a", "b", "a"] becomes {"a", "b"}. It returns null for a missing value, a value that is not
     * a collection, an empty collection, or a collection whose first element is not a String.
     */
    final class StringSetExtractor implements MapValueExtractor {

        @Override
        public final Object extract(Map map, String key) {

            Object value = map.get(key);
            if (value == null) {
                logger.warn("No value for key {} in map. Expected type is Set<String>", key);
                return null;
            }
            if (!(value instanceof Collection)) {
                logger.warn("{} is {}, but expected Collection!", key, value.getClass());
                return null;
            }
            Collection<?> collection = (Collection<?>) value;
            if (CollectionUtils.isEmpty(collection)) {
                return null;
            }
            Iterator<?> iterator = collection.iterator();
            // Only the first element's type is checked before the whole collection is copied into
            // the set.
            Object firstElement = iterator.next();
            if (firstElement instanceof String) {
                return new HashSet<>((Collection<? extends String>) collection);
            } else {
                logger.warn("Collection {} not contains Strings!", key);
            }

            return null;
        }
    }

}
