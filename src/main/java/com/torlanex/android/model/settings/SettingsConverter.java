package com.torlanex.android.model.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.settings.dto.converter.DnsInfoConverter;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfo;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsCryptV1;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsCryptV2;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfoDnsProxyV1;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.util.DiffUtils;
import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads settings backups of scheme versions 33 to 60: the flat map of the stored preferences. It
 * renames the preferences that later versions store under other keys and reads the DNS servers
 * in the form each version stored them.
 */
final class SettingsConverter {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsConverter.class);

    private static final String KEY_DNS_SERVER_INFO = PreferencesService.Options.KEY_DNS_SERVER_INFO.toString();
    private static final String KEY_CUSTOM_DNS_SERVERS = PreferencesService.Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString();

    private SettingsConverter() {
    }

    /**
     * Moves the preferences of the map to the keys and forms of the current scheme, as the app's
     * upgrade does on the device: the HTTPS domain lists (before 38), the enabled filter
     * categories (before 50) and the automatic filter updates flag (before 56).
     *
     * @param context the app's context
     */
    static void convertPreferences(Context context, Map<String, Object> preferences, int schemeVersion) {
        if (schemeVersion < 38) {
            Object blacklist = preferences.remove("pref.https.domains.blacklist");
            if (blacklist instanceof String && StringUtils.isNotBlank((String) blacklist)) {
                preferences.put(PreferencesService.Options.KEY_USER_SSL_BLACK_LIST.toString(), blacklist);
            }
            Object whitelist = preferences.remove("pref.https.domains.whitelist");
            if (whitelist instanceof String && StringUtils.isNotBlank((String) whitelist)) {
                // Only the domains that are not whitelisted by default are kept
                Collection<String> added = CollectionUtils.subtract(TextUtils2.split((String) whitelist, "\r\n"),
                        FilteringPackageUtils.getDefaultHttpsWhitelist(null));
                if (!added.isEmpty()) {
                    preferences.put(PreferencesService.Options.KEY_USER_SSL_WHITE_LIST_DIFF.toString(), DiffUtils.diffToString(added, null));
                }
            }
        }

        if (schemeVersion < 50 && preferences.containsKey("filter_categories_enabled")) {
            Object categories = preferences.remove("filter_categories_enabled");
            if (categories instanceof String) {
                categories = JsonHelper.fromJson((String) categories, List.class);
            }
            // Categories are group names or codes; unknown ones are dropped
            Set<String> groups = new LinkedHashSet<>();
            if (categories instanceof Collection) {
                for (Object category : (Collection<?>) categories) {
                    FilterGroup group = category instanceof Number ? FilterGroup.findByCode(((Number) category).intValue())
                            : FilterGroup.findByName(String.valueOf(category));
                    if (group != null) {
                        groups.add(group.name());
                    }
                }
            }
            preferences.put(PreferencesService.Options.KEY_FILTER_GROUP.toString(), new ArrayList<>(groups));
        }

        if (schemeVersion < 56 && preferences.containsKey("auto_update_filters")) {
            preferences.put(PreferencesService.Options.KEY_ENABLE_AUTOMATIC_UPDATES.toString(), preferences.remove("auto_update_filters"));
        }
        LOG.info("Preferences of scheme version {} converted", schemeVersion);
    }

    /**
     * Takes the selected DNS server out of the map.
     *
     * @return the server in the {@link DnsInfo} form; null when none is selected, the system one
     * is, or it cannot be read
     */
    @Nullable
    static DnsInfo readDnsInfo(Context context, Map<String, Object> preferences, int schemeVersion) {
        return toDnsInfo(preferences.remove(KEY_DNS_SERVER_INFO), schemeVersion);
    }

    /**
     * Takes the custom DNS servers out of the map.
     *
     * @return the servers in the {@link DnsInfo} form, with the selected one among them when it is
     * a custom server; entries that cannot be read are dropped
     */
    static List<DnsInfo> readDnsInfoList(Map<String, Object> preferences, @Nullable DnsInfo selected, int schemeVersion) {
        Object stored = preferences.remove(KEY_CUSTOM_DNS_SERVERS);
        List<DnsInfo> servers = new ArrayList<>();
        for (Object entry : stored instanceof Collection ? (Collection<?>) stored : Collections.emptyList()) {
            DnsInfo server = toDnsInfo(entry, schemeVersion);
            if (server != null && !servers.contains(server)) {
                servers.add(server);
            }
        }
        if (selected != null && selected.getProvider() == null && !servers.contains(selected)) {
            servers.add(selected);
        }
        return servers;
    }

    /**
     * Reads one stored DNS server (JSON text, or the object itself) in the form of its version:
     * dnscrypt-proxy v1 before 40, v2 before 53, then dnsproxy (upstreams, or addresses and stamp).
     */
    @Nullable
    private static DnsInfo toDnsInfo(@Nullable Object stored, int schemeVersion) {
        String json = stored == null || stored instanceof String ? (String) stored : JsonHelper.toJson(stored);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        if (schemeVersion < 40) {
            return DnsInfoConverter.fromDnsCryptV1(JsonHelper.fromJson(json, DnsInfoDnsCryptV1.class));
        }
        if (schemeVersion < 53) {
            return DnsInfoConverter.fromDnsCryptV2(JsonHelper.fromJson(json, DnsInfoDnsCryptV2.class));
        }
        if (json.contains("\"upstreams\"")) {
            DnsInfo info = JsonHelper.fromJson(json, DnsInfo.class);
            return info == null || StringUtils.equalsIgnoreCase(info.getId(), "system") ? null : info;
        }
        return DnsInfoConverter.fromDnsProxyV1(JsonHelper.fromJson(json, DnsInfoDnsProxyV1.class));
    }
}
