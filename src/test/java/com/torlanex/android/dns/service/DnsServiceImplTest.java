/*
 * Tests the DNS service that `AppComponents` creates. `setDnsServers` accepts a provider name, a
 * server name, a single upstream, "System", or a comma-separated list of upstreams. A list becomes
 * an automation server stored among the custom ones, and invalid input throws while keeping the
 * previous selection. Request counters follow events posted on the shared `EventBus` and survive
 * saving into preferences and building a new instance. The status reports filters and server state
 * only while DNS filtering is on.
 */
package com.torlanex.android.dns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.api.FilteringStatus;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.dnslibs.proxy.DnsRequestProcessedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/**
 * DnsServiceImpl as AppComponents creates it: setDnsServers with each kind of input, the DNS
 * request counters kept across instances, and the status.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsServiceImplTest {

    private AppComponents components;
    private DnsService dnsService;

    @Before
    public void setUp() {
        components = AppComponents.getInstance(RuntimeEnvironment.getApplication());
        dnsService = components.dnsService;
    }

    /**
     * Checks both the server id and the provider id of the current selection.
     */
    private void assertSelected(int serverId, int providerId) {
        DnsServer selected = dnsService.getSelectedServer();
        assertEquals(serverId, selected.getId());
        assertEquals(providerId, selected.getProviderId());
    }

    @Test
    public void setDnsServersSelectsByProviderServerUpstreamOrList() {
        // Lowercase "quad9" selects provider 10019's server 11, so a provider name is matched
        // without regard to case.
        dnsService.setDnsServers("quad9");
        assertSelected(11, 10019);

        // A server's own name selects it directly: server 5 of provider 10012.
        dnsService.setDnsServers("Cloudflare DNS (DoH)");
        assertSelected(5, 10012);

        // A single known upstream address finds the built-in server that carries it: server 3 of
        // provider 10009.
        dnsService.setDnsServers("tls://dns.google");
        assertSelected(3, 10009);

        dnsService.setDnsServers("System");
        // "System" clears the selection.
        assertNull(dnsService.getSelectedServer());

        // A list of upstreams becomes the automation server, stored among the custom ones
        dnsService.setDnsServers("192.0.2.1, 192.0.2.2");
        assertSelected(100000, 1000000);
        // The list is split at commas with the spaces trimmed, keeping the given order.
        assertEquals(Arrays.asList("192.0.2.1", "192.0.2.2"), dnsService.getSelectedServer().getUpstreams());
        assertEquals(DnsServerType.REGULAR, dnsService.getSelectedServer().getType());
        assertEquals(Collections.singletonList(dnsService.getSelectedServer()), dnsService.getServers());

        // A custom server is found by its name too, and a new list replaces the automation server
        dnsService.setDnsServers("https://dns.example/dns-query");
        // The new automation server replaces the earlier one, so still one custom server is
        // stored.
        assertEquals(1, dnsService.getServers().size());
        assertEquals(DnsServerType.DOH, dnsService.getSelectedServer().getType());
    }

    @Test
    public void setDnsServersRejectsWhatIsNoServer() {
        dnsService.setDnsServers("Quad9");
        // Rejected inputs: a name that matches nothing, a list mixing a plain address with a DoH
        // URL, and a list with only empty entries.
        for (String input : new String[]{"no such server", "192.0.2.1,https://dns.example/dns-query", " , "}) {
            try {
                dnsService.setDnsServers(input);
                fail(input);
            } catch (IllegalArgumentException expected) {
                // the selection stays
                assertSelected(11, 10019);
            }
        }
        // None of the rejected inputs left a custom server behind.
        assertTrue(dnsService.getServers().isEmpty());
    }

    @Test
    public void requestCountersAreKeptFromEventsAndSaved() {
        // Starts from zero, so the counts below come only from the two posted events.
        dnsService.resetStatistics();
        DnsRequestProcessedEvent blocked = new DnsRequestProcessedEvent();
        blocked.setRules(Collections.singletonList("||ads.example^"));
        // An event with a matched rule counts as blocked; the event without rules counts toward
        // the total only.
        EventBus.getInstance().postDnsRequestProcessed(blocked, "8.8.8.8");
        EventBus.getInstance().postDnsRequestProcessed(new DnsRequestProcessedEvent(), "8.8.8.8");
        assertEquals(2, dnsService.getStatistics().totalRequests);
        assertEquals(1, dnsService.getStatistics().blockedRequests);

        dnsService.saveStatistics();
        PreferencesService preferences = components.preferencesService;
        // A second instance over the same preferences starts from the saved counts 2 and 1.
        DnsServiceImpl restored = new DnsServiceImpl(RuntimeEnvironment.getApplication(), preferences, components.statusProvider, components.dnsFilterService);
        assertEquals(2, restored.getStatistics().totalRequests);
        assertEquals(1, restored.getStatistics().blockedRequests);

        restored.resetStatistics();
        // Resetting on the new instance also zeroes the stored total.
        assertEquals(0, preferences.getDnsTotalRequests());
    }

    @Test
    public void statusTellsFiltersAndServerOnlyWhileDnsFilteringIsActive() {
        // The stored protection status STARTED is what the enabled status later reports as the
        // server status.
        components.preferencesService.setLastProtectionStatus(ProtectionService.ProtectionStatus.STARTED);
        dnsService.setDnsFilteringEnabled(false);
        FilteringStatus off = dnsService.getStatus();
        assertFalse(off.dnsEnabled);
        assertNull(off.filtersInfo);
        assertNull(off.dnsServerStatus);
        assertFalse(dnsService.isDnsRunning());
        // With filtering off, the filter update check returns null.
        assertNull(dnsService.checkDnsFiltersUpdate(true, true));

        dnsService.setDnsFilteringEnabled(true);
        FilteringStatus on = dnsService.getStatus();
        assertTrue(on.dnsEnabled);
        // Once filtering is on, the server status follows the stored STARTED.
        assertEquals(ProtectionService.ProtectionStatus.STARTED, on.dnsServerStatus);
        // The default filter that is on has not been downloaded yet
        assertNotNull(on.filtersInfo);
        assertEquals(1, on.filtersInfo.size());
        // Even with filtering on and the stored status STARTED, `isDnsRunning` stays false.
        assertFalse(dnsService.isDnsRunning());
    }
}
