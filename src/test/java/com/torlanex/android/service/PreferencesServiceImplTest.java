/*
 * Checks PreferencesServiceImpl against the default SharedPreferences it writes to. Each test
 * writes through one instance and reads the values back through another instance or through raw,
 * which opens the same store. The first test covers plain values, the second lists stored as
 * string sets of JSON entries, the third values stored as codes or under keys and types that other
 * code writes, and the last the id chosen for a new custom DNS server. Editing raw directly lets
 * the tests place migrated, imported or malformed values in the store before reading them.
 */
package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.android.filtering.proxy.ProxySettings;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.filters.FilterTag;
import com.torlanex.android.service.PreferencesService.Options;
import com.torlanex.corelibs.network.OutboundProxyMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesServiceImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences the service uses, so the tests can check stored keys and their
     * value types.
     */
    private final SharedPreferences raw = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void storedValuesSurviveANewInstanceInTheFormTheAppStartReads() {
        PreferencesService first = new PreferencesServiceImpl(context);
        // Defaults on an empty store: LIGHT theme, STOPPED status and no pause reason.
        assertEquals(Theme.LIGHT, first.getTheme());
        assertEquals(ProtectionService.ProtectionStatus.STOPPED, first.getProtectionStatus());
        assertNull(first.getLastPauseReason());

        first.setTheme(Theme.DARK);
        first.setAppLanguage("de");
        first.setAutostart(true);
        first.setLastProtectionStatus(ProtectionService.ProtectionStatus.PAUSED);
        first.setLastPauseReason(ProtectionService.PauseReason.NETWORK);

        PreferencesService second = new PreferencesServiceImpl(context);
        assertEquals(Theme.DARK, second.getTheme());
        assertEquals("de", second.getLanguage());
        assertTrue(second.isAutostartEnabled());
        assertEquals(ProtectionService.ProtectionStatus.PAUSED, second.getProtectionStatus());
        assertEquals(ProtectionService.PauseReason.NETWORK, second.getLastPauseReason());

        // AdguardApplication reads these keys straight from the default preferences
        assertEquals(Theme.DARK.ordinal(), raw.getInt(Options.KEY_THEME.toString(), -1));
        assertEquals("de", raw.getString(Options.KEY_APP_LANGUAGE.toString(), null));

        second.setLastPauseReason(null);
        // first reads null after second cleared the value, so the pause reason is not cached per
        // instance.
        assertNull(first.getLastPauseReason());
    }

    @Test
    public void listsRoundTripAsJsonEntriesOfAStringSet() {
        // The start's database is created first, so that its preset filters do not replace the test's.
        AppComponents.getInstance(context).databaseHelper.getWritableDatabase();
        PreferencesService prefs = new PreferencesServiceImpl(context);

        Filter filter = new Filter();
        filter.setFilterId(17);
        filter.setEnabled(true);
        filter.setGroup(FilterGroup.PRIVACY);
        FilterTag tag = new FilterTag();
        tag.setTagId(3);
        tag.setKeyword("purpose:privacy");
        filter.setTags(Collections.singletonList(tag));
        Filter other = new Filter();
        other.setFilterId(2);
        // other carries only an id; the two filters are written as separate JSON entries of one
        // string set.
        prefs.setFilters(Arrays.asList(filter, other));

        List<Filter> filters = prefs.getFilters();
        assertEquals(2, filters.size());
        // The list is not returned in input order: filter, given first, is read at index 1.
        Filter read = filters.get(1);
        assertEquals(filter, read);
        assertEquals("purpose:privacy", read.getTags().get(0).getKeyword());
        filters.add(new Filter()); // callers append to the returned list

        DnsServer custom = new DnsServer(Arrays.asList("tls://dns.example"), "Mine", 1000, 1000000, DnsServerType.DOT);
        prefs.setDnsServers(Collections.singletonList(custom));
        prefs.setSelectedDnsServer(custom);
        assertEquals(Collections.singletonList(custom), prefs.getDnsServers());
        assertEquals(custom, prefs.getSelectedDnsServer());
        // The custom server list is stored as one string-set entry per server.
        assertEquals(1, raw.getStringSet(Options.KEY_CUSTOM_DNS_SERVERS_LIST.toString(), null).size());
        prefs.setSelectedDnsServer(null);
        assertNull(prefs.getSelectedDnsServer());
        // Setting null removes the selected-server key rather than storing an empty value.
        assertFalse(raw.contains(Options.KEY_DNS_SERVER_INFO.toString()));

        FilteringConfiguration proxy = new FilteringConfiguration();
        proxy.setName("tor");
        ProxySettings settings = new ProxySettings();
        settings.setProxyType(OutboundProxyMode.SOCKS5);
        settings.setProxyHost("127.0.0.1");
        settings.setProxyPort(9050);
        proxy.setSettings(settings);
        prefs.setOutboundProxyList(Collections.singletonList(proxy));
        // The proxy configuration, including its SOCKS5 settings, must compare equal after the
        // round trip.
        assertEquals(Collections.singletonList(proxy), prefs.getOutboundProxyList());

        prefs.setEnabledFilterGroups(EnumSet.of(FilterGroup.AD_BLOCKING));
        // The returned set can be changed; adding PRIVACY and storing the set again keeps both
        // groups.
        Set<FilterGroup> groups = prefs.getEnabledFilterGroups();
        groups.add(FilterGroup.PRIVACY);
        prefs.setEnabledFilterGroups(groups);
        assertEquals(EnumSet.of(FilterGroup.AD_BLOCKING, FilterGroup.PRIVACY), prefs.getEnabledFilterGroups());
        // settings export reads the group names
        assertTrue(raw.getStringSet(Options.KEY_FILTER_GROUP.toString(), null).contains("PRIVACY"));

        raw.edit().putStringSet(Options.KEY_FILTER_LIST.toString(), Collections.singleton("{not json")).commit();
        // An entry that is not valid JSON gives an empty list, not an exception.
        assertTrue(prefs.getFilters().isEmpty());
    }

    @Test
    public void codedValuesUseTheTypesTheMigrationsAndTheImportUse() {
        PreferencesService prefs = new PreferencesServiceImpl(context);
        // Defaults with nothing stored: LOW stealth level and FULL quality.
        assertEquals(StealthModeProtectionLevel.LOW, prefs.getStealthModeProtectionLevel());
        assertEquals(FilteringQuality.FULL, prefs.getFilteringQuality());

        // UpgradeHelper v64 writes the level's code as an int
        raw.edit().putInt(Options.KEY_STEALTH_MODE_PROTECTION_LEVEL.toString(), StealthModeProtectionLevel.CUSTOM.getCode()).commit();
        // The int code written directly is mapped back to CUSTOM.
        assertEquals(StealthModeProtectionLevel.CUSTOM, prefs.getStealthModeProtectionLevel());

        raw.edit().putInt(Options.KEY_FILTERING_QUALITY.toString(), 42).commit();
        // The unknown code 42 falls back to FULL, and the setter stores the code as an int under
        // "filtering_quality".
        assertEquals(FilteringQuality.FULL, prefs.getFilteringQuality());
        prefs.setFilteringQuality(FilteringQuality.HIGH_SPEED);
        assertEquals(FilteringQuality.HIGH_SPEED.getCode(), raw.getInt("filtering_quality", -1));

        // SettingKeys registers proxy_mode as a boolean key
        prefs.setProxyMode(true);
        // proxy_mode is stored as a boolean, and enabling it makes isVpnMode false.
        assertTrue(raw.getBoolean("proxy_mode", false));
        assertTrue(prefs.isProxyMode() && !prefs.isVpnMode());

        // Conflict notifications are on by default, and each type has a key made of
        // "key_conflict_notification_" and its name; turning VPN_TETHERING off leaves the other
        // types on.
        assertTrue(prefs.isAppConflictEnabled(AppConflictService.AppConflictType.VPN_TETHERING));
        raw.edit().putBoolean("key_conflict_notification_VPN_TETHERING", false).commit();
        assertFalse(prefs.isAppConflictEnabled(AppConflictService.AppConflictType.VPN_TETHERING));
        assertTrue(prefs.isAppConflictEnabled(AppConflictService.AppConflictType.UNSUPPORTED_BROWSER));

        assertNull(prefs.getPremiumExpirationDate());
        prefs.setPremiumExpirationDate(new java.util.Date(5000L));
        // The expiration date is null by default and is stored as epoch milliseconds in a long.
        assertEquals(5000L, raw.getLong("application_premium_expiration_date", 0));
        // The size is added to the stored count and the new total is returned: 0 + 3 = 3, then 3 -
        // 2 = 1.
        assertEquals(3, prefs.addDnsUserFilterSize(3));
        assertEquals(1, prefs.addDnsUserFilterSize(-2));
    }

    @Test
    public void customServerIdsAreTheLowestFreeOnesFromOneThousand() {
        // An empty list gives 1000; with 1000 and 1002 taken, the gap at 1001 is chosen rather
        // than 1003.
        assertEquals(1000, DnsServer.getNextAvailableCustomId(Collections.emptyList()));
        List<DnsServer> servers = Arrays.asList(
                new DnsServer(null, "a", 1000, 1000000, DnsServerType.REGULAR),
                new DnsServer(null, "b", 1002, 1000000, DnsServerType.REGULAR));
        assertEquals(1001, DnsServer.getNextAvailableCustomId(servers));
    }
}
