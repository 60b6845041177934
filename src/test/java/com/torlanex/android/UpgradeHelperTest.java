/*
 * Seeds the files an older app version left behind, then opens the database so that
 * `UpgradeHelper` carries the data to the current version. The seeded files are an old-version
 * database, default shared preferences and filter files. Some tests start a fresh
 * `AdguardApplication`, which opens the database in the background, and then wait for a file the
 * upgrade produces. Others open a new `DatabaseHelper` directly, and one runs a single upgrade
 * step. The assertions check the resulting database version, preferences, filters, DNS servers and
 * bundled userscripts.
 */
package com.torlanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.torlanex.android.db.UserscriptDaoImpl;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * The database the start opens, with data an older app version stored, carried to the current
 * form by UpgradeHelper. The test's own application is a plain one, so that the old data is
 * stored before the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeHelperTest {

    /**
     * Robolectric's plain application, whose default shared preferences the upgraded app reads
     * too.
     */
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void dataOfVersion48IsCarriedToTheCurrentForm() throws Exception {
        // The database of version 48 with its filter_lists table
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(makeDatabaseFile(), null)) {
            // The old tables as version 48 held them: filter 2 on, filter 3 off, filter 12 on.
            old.execSQL("create table filter_lists (filter_list_id integer, enabled integer)");
            old.execSQL("create table filters_localization (filter_id integer, language text)");
            old.execSQL("insert into filter_lists values (2, 1), (3, 0), (12, 1)");
            old.setVersion(48);
        }
        // Its preferences: a custom DNS server in the dnscrypt-proxy v2 form, filters all off
        prefs.edit()
                .putString("key_dns_server_info", "{\"address\":[\"176.103.130.130\"],\"encrypted\":false,\"id\":\"custom\",\"name\":\"My DNS\"}")
                .putStringSet("filter_list", new HashSet<>(Arrays.asList(
                        JsonHelper.toJson(filter(2, FilterGroup.AD_BLOCKING)),
                        JsonHelper.toJson(filter(3, FilterGroup.PRIVACY)),
                        JsonHelper.toJson(filter(12, FilterGroup.AD_BLOCKING)))))
                .putString("filter_categories_enabled", "[\"SOCIAL\"]")
                .putBoolean("auto_update_filters", false)
                .putInt("pref.dns.blocking.type", 1)
                .commit();
        // A filter file without extension; the upgrade renames it to `filter_2.txt`.
        FileUtils.writeStringToFile(new File(context.getFilesDir(), "filter_2"), "||ads.example^", StandardCharsets.UTF_8);

        AdguardApplication application = new AdguardApplication();
        application.attachBaseContext(context.getBaseContext());
        application.onCreate();
        // The start opens the database in the background: the upgrade ends with the filter files
        File renamed = new File(context.getFilesDir(), "filter_2.txt");
        // The renamed file marks the end of the background upgrade; waits up to 200 × 50 ms.
        for (int i = 0; i < 200 && !renamed.exists(); i++) {
            Thread.sleep(50);
        }
        AppComponents components = AppComponents.getInstance(context);
        SQLiteDatabase db = components.databaseHelper.getWritableDatabase();

        // After the upgrade the database stands at the current `DatabaseHelper.VERSION`.
        assertEquals(DatabaseHelper.VERSION, db.getVersion());
        PreferencesService preferences = components.preferencesService;
        // 49, 53, 70, 75: the server became a DnsServer with the retired address replaced
        DnsServer expected = new DnsServer(Collections.singletonList("94.140.14.14"), "My DNS", 1000, 1000000, DnsServerType.REGULAR);
        assertEquals(expected, preferences.getSelectedDnsServer());
        assertEquals(Collections.singletonList(expected), preferences.getDnsServers());
        // 50: enabled flags and groups from the old table; 52: trusted; 71: filter 12 removed
        List<Filter> filters = preferences.getFilters();
        // Of filters 2, 3 and 12 only two remain, with filter 12 dropped.
        assertEquals(2, filters.size());
        // The first remaining filter is enabled and trusted.
        assertTrue(filters.get(0).isEnabled() && filters.get(0).isTrusted());
        assertFalse(filters.get(1).isEnabled());
        // Only `AD_BLOCKING` is enabled: the old "SOCIAL" category list is not carried over and
        // its key is removed.
        assertEquals(EnumSet.of(FilterGroup.AD_BLOCKING), preferences.getEnabledFilterGroups());
        assertFalse(prefs.contains("filter_categories_enabled"));
        // 56, 60, 77
        assertFalse(prefs.getBoolean("enable_automatic_updates", true));
        // The int 1 stored under the same key is now read back as a long.
        assertEquals(1L, prefs.getLong("pref.dns.blocking.type", 0));
        assertTrue(prefs.getBoolean("show_release_notes", false));
        // 55, 58: the bundled userscripts; filter files get their extension
        List<Userscript> userscripts = new UserscriptDaoImpl(context).getUserscripts(db);
        // Two bundled userscripts are present, the first on and the second off.
        assertEquals(2, userscripts.size());
        assertTrue(userscripts.get(0).isEnabled());
        assertFalse(userscripts.get(1).isEnabled());
        assertTrue(renamed.exists());
    }

    @Test
    public void freshDatabaseGetsTheBundledUserscripts() {
        // No old database exists here, so opening creates one at the current version.
        SQLiteDatabase db = AppComponents.getInstance(context).databaseHelper.getWritableDatabase();

        assertEquals(DatabaseHelper.VERSION, db.getVersion());
        // A newly created database also receives the two bundled userscripts.
        assertEquals(2, new UserscriptDaoImpl(context).getUserscripts(db).size());
    }

    @Test
    public void portsAndTrackingParametersOfVersion72() throws Exception {
        // An empty database marked version 72, so only the later steps run.
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(makeDatabaseFile(), null)) {
            old.setVersion(72);
        }
        AppComponents components = AppComponents.getInstance(context);
        // Filter 3 is the only filter stored before the upgrade.
        components.preferencesService.setFilters(Collections.singletonList(filter(3, FilterGroup.PRIVACY)));
        prefs.edit()
                .putString("pref.filtered.ports", "443,5228,8080,50:100")
                .putBoolean("stealth_mode_enabled", true)
                .putInt("stealth_mode_protection_level", StealthModeProtectionLevel.CUSTOM.getCode())
                .putBoolean("stealth_mode_strip_tracking_parameters", true)
                .putString("stealth_mode_tracking_parameters_list", "$removeparam=utm_source\nfbclid gclid")
                .commit();

        // Opening a new helper runs the upgrade. "443,5228,8080,50:100" must become
        // "50:5221,5228,5299:49151": 443 falls inside 50:5221, 8080 inside 5299:49151, and 5228
        // stays on its own.
        new DatabaseHelper(context, components.preferencesService, components.filterService).getWritableDatabase();

        // 78: ranges widened to the user port bands and merged
        assertEquals("50:5221,5228,5299:49151", prefs.getString("pref.filtered.ports", null));
        // 81: the URL tracking filter from the bundled metadata, and the parameters as a custom filter
        List<Filter> filters = components.preferencesService.getFilters();
        filters.sort(Comparator.comparingInt(Filter::getFilterId));
        // Sorted by id, the filters are 3 as before, 17 added from the bundled metadata, and 10000
        // as the custom filter.
        assertEquals(Arrays.asList(3, 17, 10000), Arrays.asList(filters.get(0).getFilterId(), filters.get(1).getFilterId(), filters.get(2).getFilterId()));
        assertEquals("URL tracking filter", filters.get(1).getName());
        assertTrue(filters.get(1).isEnabled() && filters.get(2).isEnabled());
        assertEquals(EnumSet.of(FilterGroup.PRIVACY, FilterGroup.CUSTOM), components.preferencesService.getEnabledFilterGroups());
        // Each tracking parameter becomes one `$removeparam=` line. Entries are split on newlines
        // and spaces, and an entry that already has the prefix is kept as it is.
        assertEquals("$removeparam=utm_source\n$removeparam=fbclid\n$removeparam=gclid",
                FileUtils.readFileToString(new File(context.getFilesDir(), "filter_10000.txt"), StandardCharsets.UTF_8));
        // Both old tracking-parameter keys are removed once their content lives in the filters.
        assertFalse(prefs.contains("stealth_mode_tracking_parameters_list"));
        assertFalse(prefs.contains("stealth_mode_strip_tracking_parameters"));
    }

    @Test
    public void dnsFiltersOfVersion61AreKept() {
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(makeDatabaseFile(), null)) {
            old.setVersion(61);
        }
        // Two DNS filters in the version 61 form, stored as JSON strings with ids 10000 and 10001.
        prefs.edit().putStringSet("dns_filter_list", new HashSet<>(Arrays.asList(
                "{\"filterId\":10000,\"name\":\"One\",\"subscriptionUrl\":\"http://127.0.0.1/1.txt\",\"enabled\":true}",
                "{\"filterId\":10001,\"name\":\"Two\",\"subscriptionUrl\":\"http://127.0.0.1/2.txt\",\"enabled\":true}"))).commit();

        AdguardApplication application = new AdguardApplication();
        application.attachBaseContext(context.getBaseContext());
        application.onCreate();
        AppComponents components = AppComponents.getInstance(context);
        assertEquals(DatabaseHelper.VERSION, components.databaseHelper.getWritableDatabase().getVersion());

        List<DnsFilter> filters = components.dnsFilterService.getFilters();
        // Only the first and last entries are checked, so other filters may sit between 10000 and
        // 10001.
        assertEquals(Arrays.asList(10000, 10001), Arrays.asList(filters.get(0).getFilterId(), filters.get(filters.size() - 1).getFilterId()));
    }

    @Test
    public void dnsServerWithoutEncryptedFieldIsMigrated() {
        prefs.edit().putString("key_dns_server_info", "{\"address\":[\"1.1.1.1\"],\"id\":\"custom\"}").commit();
        // Runs the 48 to 49 step alone, with no database and a null third argument.
        new UpgradeHelper(context, AppComponents.getInstance(context).preferencesService, null).upgrade(null, 48, 49);
        // A stored server without an `encrypted` field gets one, written as the string "false".
        assertTrue(prefs.getString("key_dns_server_info", null).contains("\"encrypted\":\"false\""));
    }

    private File makeDatabaseFile() {
        // Makes the databases directory first, so that `openOrCreateDatabase` can create the file.
        File databaseFile = context.getDatabasePath(DatabaseHelper.NAME);
        databaseFile.getParentFile().mkdirs();
        return databaseFile;
    }

    private static Filter filter(int id, FilterGroup group) {
        Filter filter = new Filter();
        filter.setFilterId(id);
        // The display order equals the id, giving the seeded filters a fixed order.
        filter.setDisplayOrder(id);
        filter.setGroup(group);
        return filter;
    }
}
