package com.torlanex.android.model.settings.dto.converter;

import android.content.Context;
import android.util.Pair;

import com.torlanex.android.AppComponents;
import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.settings.dto.Settings;
import com.torlanex.android.model.settings.dto.deprecated.settings.DeprecatedSettings;
import com.torlanex.android.model.settings.dto.filters.SettingsFiltersConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries settings backups of scheme versions 61 to 69 to the current {@link Settings} form.
 */
public final class SettingsMigrationHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsMigrationHelper.class);

    /**
     * Built-in filters removed at scheme version 71, as UpgradeHelper removes them on the device.
     */
    private static final List<Integer> OBSOLETE_FILTER_IDS = Arrays.asList(12, 200, 205, 209, 211, 116);

    private SettingsMigrationHelper() {
    }

    /**
     * Copies the base settings (scheme version, preferences, outbound proxies, app rules).
     */
    public static void copyBaseSettings(Settings settings, DeprecatedSettings source) {
        settings.setSchemeVersion(source.getSchemeVersion());
        settings.setBooleanPreferences(source.getBooleanPreferences());
        settings.setStringPreferences(source.getStringPreferences());
        settings.setIntPreferences(source.getIntPreferences());
        settings.setLongPreferences(source.getLongPreferences());
        settings.setStringSetPreferences(source.getStringSetPreferences());
        settings.setOutboundProxies(source.getOutboundProxies());
        settings.setAppRulesSettings(source.getAppRulesSettings());
    }

    /**
     * Takes the filters configuration without the built-in filters that no longer exist.
     */
    public static void migrateSettings(Settings settings, DeprecatedSettings source) {
        SettingsFiltersConfiguration filters = source.getSettingsFiltersConfiguration();
        if (filters != null && filters.getFilters() != null) {
            for (Integer id : OBSOLETE_FILTER_IDS) {
                if (filters.getFilters().remove(id) != null) {
                    LOG.info("Obsolete filter {} dropped from the imported settings", id);
                }
            }
        }
        settings.setSettingsFiltersConfiguration(filters);
    }

    /**
     * Turns the DNS servers of the old form into {@link DnsServer}s (provider servers from the
     * provider catalogue, the others as custom servers) with the deprecated resolver addresses
     * replaced.
     */
    public static void migrateDnsSettings(Context context, Settings settings, DeprecatedSettings source) {
        String language = LocaleUtils.normalize(AppComponents.getInstance(context).preferencesService.getLanguage());
        Pair<DnsServer, List<DnsServer>> servers = DnsInfoConverter.convertToServers(source.getDnsServer(),
                source.getDnsServersList(), new DnsProviderLookup(context, language));

        settings.setDnsServer(DnsServerHelper.INSTANCE.normalizeUpstreams(servers.first));
        List<DnsServer> list = new ArrayList<>();
        for (DnsServer server : servers.second) {
            list.add(DnsServerHelper.INSTANCE.normalizeUpstreams(server));
        }
        settings.setDnsServersList(list);
    }
}
