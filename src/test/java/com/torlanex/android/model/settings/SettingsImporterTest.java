/*
 * Tests SettingsImporter in both directions. Current preferences, DNS servers, filters, app rules
 * and userscripts are exported with toJson, then imported back and compared with what
 * readFromPreferences reports. Backups written under older schemes are each read into a Settings
 * at the current scheme. The backup forms differ in shape: one has a header object with name and
 * scheme_version as a string, the other a top-level numeric schemeVersion. Unknown, newer, too-old
 * and malformed backups all import as null.
 */
package com.torlanex.android.model.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.settings.dto.Settings;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.kit.json.JsonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings backups: the current settings exported and read back, and a backup of each scheme
 * range read into the Settings it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsImporterTest {

    /**
     * Header of the flat backup form; %s takes the scheme version as a string, and a different
     * name makes the import fail.
     */
    private static final String HEADER = "\"info\":{\"name\":\"AdGuard for Android settings\",\"scheme_version\":\"%s\"}";

    private Application context;
    private SettingsImporter importer;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        importer = new SettingsImporter(context);
    }

    @Test
    public void exportReadBackImportsToTheSameSettings() {
        AppComponents components = AppComponents.getInstance(context);
        PreferencesService preferences = components.preferencesService;
        // The database is created first, as at the app's start, so that its preset filters do not replace the test's.
        components.databaseHelper.getWritableDatabase();
        // The values cover all four types that Settings groups preferences by: boolean, string,
        // int and string set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("autostart", true)
                .putString("app_language", "de")
                .putInt("key_theme", 1)
                .putStringSet("disabled_user_rules", new HashSet<>(Collections.singletonList("||ads.example^")))
                .putString("application_premium_license_key", "LICENSE")
                .commit();
        // Custom servers here have id 1000 and provider id 1000000, the same pair that the older
        // backups below expect.
        DnsServer custom = new DnsServer(Collections.singletonList("9.9.9.9"), "Mine", 1000, 1000000, DnsServerType.REGULAR);
        preferences.setDnsServers(Collections.singletonList(custom));
        preferences.setSelectedDnsServer(custom);
        Filter base = filter(2, true);
        // filter() puts ids from 10000 up in the CUSTOM group; this filter gets a name and a
        // subscription URL, and the import lists it among the custom filters.
        Filter own = filter(10001, false);
        own.setName("Own list");
        own.setSubscriptionUrl("https://lists.example/own.txt");
        preferences.setFilters(Arrays.asList(base, own));
        preferences.setEnabledFilterGroups(EnumSet.of(FilterGroup.AD_BLOCKING, FilterGroup.CUSTOM));
        AppRules rules = new AppRules("com.example.browser");
        rules.setAdBlocking(false);
        components.ruleService.saveRules(rules);

        String json = importer.toJson(true, false);
        // With the flag false the licence key stays in the preferences, as the assertion on it
        // below shows, so the import must keep it too.
        Settings exported = importer.readFromPreferences(false);
        Settings imported = importer.importFromJson(json);

        // The import reports scheme 81, the highest version the importer accepts; 82 is rejected
        // in the last test.
        assertEquals(81, imported.getSchemeVersion());
        assertEquals(exported.getBooleanPreferences(), imported.getBooleanPreferences());
        assertEquals(exported.getStringPreferences(), imported.getStringPreferences());
        assertEquals("LICENSE", imported.getStringPreferences().get("application_premium_license_key"));
        assertEquals(exported.getIntPreferences(), imported.getIntPreferences());
        assertEquals(exported.getStringSetPreferences(), imported.getStringSetPreferences());
        assertEquals(custom, imported.getDnsServer());
        assertEquals(Collections.singletonList(custom), imported.getDnsServersList());
        // App rules are compared by their JSON form, built the same way on both sides, rather than
        // with equals.
        assertEquals(JsonHelper.toJson(exported.getAppRulesSettings()), JsonHelper.toJson(imported.getAppRulesSettings()));
        assertEquals(exported.getSettingsFiltersConfiguration(), imported.getSettingsFiltersConfiguration());
        // Only the enabled base filter appears in the id map; the custom filter, although
        // disabled, is kept in the custom list.
        assertEquals(Collections.singletonMap(2, true), imported.getSettingsFiltersConfiguration().getFilters());
        assertEquals("Own list", imported.getSettingsFiltersConfiguration().getCustomFilters().get(0).getName());
        assertEquals(new HashSet<>(Arrays.asList("AD_BLOCKING", "CUSTOM")), imported.getSettingsFiltersConfiguration().getEnabledGroups());
        // The test adds no userscripts, so the export must contain at least one without them, or
        // get(0) would throw.
        assertEquals(exported.getUserscripts().size(), imported.getUserscripts().size());
        assertEquals(exported.getUserscripts().get(0).getMeta().getName(), imported.getUserscripts().get(0).getMeta().getName());

        // The premium flag leaves the licence out of the export
        assertFalse(importer.readFromPreferences(true).getStringPreferences().containsKey("application_premium_license_key"));
    }

    @Test
    public void backupOfEachSchemeRangeImports() {
        // 33..60: the flat map of the stored preferences, DNS servers in the dnscrypt-proxy v2 form
        Settings legacy = importer.importFromJson("{" + String.format(HEADER, "45") + ","
                + "\"autostart\":true,\"auto_update_filters\":false,"
                + "\"filter_categories_enabled\":\"[\\\"PRIVACY\\\",1]\","
                + "\"filter_list\":[\"{\\\"filterId\\\":2,\\\"enabled\\\":true}\",\"{\\\"filterId\\\":10002,\\\"name\\\":\\\"Own\\\"}\"],"
                + "\"key_dns_server_info\":\"{\\\"encrypted\\\":true,\\\"id\\\":\\\"custom\\\",\\\"name\\\":\\\"Crypt\\\",\\\"sdns\\\":\\\"sdns://AQ\\\"}\","
                + "\"key_custom_dns_servers_list\":[\"{\\\"address\\\":[\\\"1.2.3.4\\\"],\\\"encrypted\\\":false,\\\"id\\\":\\\"c2\\\",\\\"name\\\":\\\"Plain\\\"}\","
                + "\"{\\\"encrypted\\\":false,\\\"id\\\":\\\"c3\\\",\\\"name\\\":\\\"No address\\\"}\"],"
                + "\"app_rules\":[{\"packageName\":\"com.example\",\"adBlocking\":false}],"
                + "\"userscripts\":[{\"url\":\"https://scripts.example/old.user.js\",\"source\":\"// js\",\"meta\":{\"name\":\"Old script\"},\"enabled\":true}]}");
        // In the flat form, auto_update_filters arrives under a different key: false becomes
        // enable_automatic_updates.
        assertEquals(Boolean.TRUE, legacy.getBooleanPreferences().get("autostart"));
        assertEquals(Boolean.FALSE, legacy.getBooleanPreferences().get("enable_automatic_updates"));
        // The category list mixes a name and the number 1; the result holds PRIVACY and
        // AD_BLOCKING, so the number is read as a group.
        assertEquals(new HashSet<>(Arrays.asList("PRIVACY", "AD_BLOCKING")), legacy.getSettingsFiltersConfiguration().getEnabledGroups());
        assertEquals(Collections.singletonMap(2, true), legacy.getSettingsFiltersConfiguration().getFilters());
        // Id 10002 goes to the custom filters, not to the id map.
        assertEquals(10002, legacy.getSettingsFiltersConfiguration().getCustomFilters().get(0).getFilterId());
        // The encrypted server info becomes an ENCRYPTED server whose single upstream is its sdns
        // value, with id 1000.
        DnsServer crypt = new DnsServer(Collections.singletonList("sdns://AQ"), "Crypt", 1000, 1000000, DnsServerType.ENCRYPTED);
        assertEquals(crypt, legacy.getDnsServer());
        // The custom list gets the plain server with id 1001, drops the entry that has no address,
        // and ends with the selected encrypted server.
        assertEquals(Arrays.asList(new DnsServer(Collections.singletonList("1.2.3.4"), "Plain", 1001, 1000000, DnsServerType.REGULAR), crypt),
                legacy.getDnsServersList());
        assertFalse(legacy.getAppRulesSettings().get(0).isAdBlocking());
        assertEquals("Old script", legacy.getUserscripts().get(0).getMeta().getName());

        // 61..62: DNS servers as DnsInfo (a provider server and a custom one), old userscripts
        Settings v62 = importer.importFromJson("{\"schemeVersion\":62,"
                + "\"stringPreferences\":{\"pref.dns.fallback\":\"176.103.130.130\"},"
                + "\"dnsServer\":{\"provider\":\"Google DNS\",\"serverType\":\"DOH\",\"name\":\"Google\",\"upstreams\":[\"https://x\"]},"
                + "\"dnsServersList\":[{\"name\":\"Mine\",\"serverType\":\"REGULAR\",\"upstreams\":[\"176.103.130.131\"]}],"
                + "\"settingsFiltersConfiguration\":{\"filters\":{\"2\":true,\"12\":true}},"
                + "\"userscripts\":[{\"source\":\"// js\",\"meta\":{\"name\":\"Script\"}},{\"source\":\"// no name\",\"meta\":{}}]}");
        // The scheme is raised to 81 whatever version the backup held.
        assertEquals(81, v62.getSchemeVersion());
        // The import replaces the stored fallback address with another one; the custom server's
        // upstream is replaced the same way below.
        assertEquals("94.140.14.14", v62.getStringPreferences().get("pref.dns.fallback"));
        // The provider server becomes id 2 with provider id 10009, decided by its provider name
        // and type, since its upstream is not checked.
        assertEquals(2, v62.getDnsServer().getId());
        assertEquals(10009, v62.getDnsServer().getProviderId());
        assertEquals(new DnsServer(Collections.singletonList("94.140.15.15"), "Mine", 1000, 1000000, DnsServerType.REGULAR), v62.getDnsServersList().get(0));
        // Filter 12 is dropped while filter 2 stays.
        assertEquals(Collections.singletonMap(2, true), v62.getSettingsFiltersConfiguration().getFilters());
        // The userscript whose meta has no name is dropped, leaving one.
        assertEquals(1, v62.getUserscripts().size());

        // 63..69: current userscripts; the ignored HTTPS errors lose their old part
        Settings v64 = importer.importFromJson("{\"schemeVersion\":64,"
                + "\"stringPreferences\":{\"pref.https.ignored.errors\":\"{\\\"old\\\":1,\\\"domains\\\":[\\\"a\\\"]}\"},"
                + "\"userscripts\":[{\"url\":\"u\",\"source\":\"// js\",\"meta\":\"{\\\"name\\\":\\\"Current\\\"}\",\"enabled\":true}]}");
        // The old key is removed, the domains are kept, and the value is written back as compact
        // JSON.
        assertEquals("{\"domains\":[\"a\"]}", v64.getStringPreferences().get("pref.https.ignored.errors"));
        // From scheme 63 on, meta is a JSON string inside the script, and the import turns it into
        // a meta object.
        assertEquals("Current", v64.getUserscripts().get(0).getMeta().getName());

        // 70..81: the current form; servers sharing an id get their own, retired addresses go
        Settings v71 = importer.importFromJson("{\"schemeVersion\":71,"
                + "\"dnsServer\":{\"id\":1000,\"providerId\":1000000,\"name\":\"B\",\"type\":\"REGULAR\",\"upstreams\":[\"176.103.130.132\"]},"
                + "\"dnsServersList\":[{\"id\":1000,\"providerId\":1000000,\"name\":\"A\",\"type\":\"REGULAR\",\"upstreams\":[\"8.8.8.8\"]},"
                + "{\"id\":1000,\"providerId\":1000000,\"name\":\"B\",\"type\":\"REGULAR\",\"upstreams\":[\"176.103.130.132\"]}]}");
        List<DnsServer> servers = v71.getDnsServersList();
        // Two servers share id 1000 in the backup; the second is renumbered to 1001.
        assertEquals(Arrays.asList(1000, 1001), Arrays.asList(servers.get(0).getId(), servers.get(1).getId()));
        // The selected server follows its renumbered copy, id 1001, and its upstream address is
        // replaced.
        assertEquals(new DnsServer(Collections.singletonList("94.140.14.15"), "B", 1001, 1000000, DnsServerType.REGULAR), v71.getDnsServer());
    }

    @Test
    public void unknownOrNewerBackupsAreRejected() {
        // Scheme 82, one above the current 81, is rejected.
        assertNull(importer.importFromJson("{" + String.format(HEADER, "82") + "}"));
        // A header with a different name is rejected even though its version is in range.
        assertNull(importer.importFromJson("{\"info\":{\"name\":\"Other app settings\",\"scheme_version\":\"70\"}}"));
        // Version 20 is below the oldest range handled, which starts at 33.
        assertNull(importer.importFromJson("{\"schemeVersion\":20}"));
        // Text that is not JSON, and JSON cut off mid-object in the next line, both give null
        // instead of an exception.
        assertNull(importer.importFromJson("not a backup"));
        assertNull(importer.importFromJson("{\"schemeVersion\":75,\"dnsServersList\":{\"broken\":"));
    }

    private static Filter filter(int id, boolean enabled) {
        Filter filter = new Filter();
        filter.setFilterId(id);
        filter.setEnabled(enabled);
        // The group follows the id: below 10000 it is AD_BLOCKING, from 10000 up it is CUSTOM.
        filter.setGroup(id < 10000 ? FilterGroup.AD_BLOCKING : FilterGroup.CUSTOM);
        return filter;
    }
}
