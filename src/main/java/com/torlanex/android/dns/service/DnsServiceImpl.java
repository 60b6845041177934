/*
 * Ties DNS filtering settings, server selection and request counting to PreferencesService,
 * DnsFilterService and ProtectionStatusProvider. The constructor loads the stored counters into a
 * DnsStatistics, schedules saveStatistics every 30 seconds and registers with the EventBus. Each
 * DnsStatisticsEvent then bumps the counters and marks them dirty, and saveStatistics writes them
 * back only when dirty. setDnsServers resolves a text value in order: "system", provider names,
 * known servers, and finally a comma-separated upstream list. Filter update checks, filter info
 * and server status are reached only when both filtering and statistics are enabled.
 */
package com.torlanex.android.dns.service;

import android.content.Context;

import com.event.bus.Subscribe;
import com.torlanex.android.R;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.helpers.UpstreamTypeDetector;
import com.torlanex.android.dns.stats.DnsStatistics;
import com.torlanex.android.filtering.api.FilteringStatus;
import com.torlanex.android.filtering.events.DnsStatisticsEvent;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.model.dns.DnsServerType;
import com.torlanex.android.model.FilterUpdateResult;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.service.ProtectionStatusProvider;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.concurrent.ThreadManager;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS service implementation
 */
public class DnsServiceImpl implements DnsService {

    private static final Logger log = LoggerFactory.getLogger(DnsServiceImpl.class);

    private final Context context;

    private final PreferencesService preferencesService;

    private final ProtectionStatusProvider serviceStatus;

    private final DnsFilterService filterService;

    /**
     * DNS statistics
     */
    private final DnsStatistics statistics;

    /**
     * Set whenever the counters change and cleared after they are persisted. It is read and
     * written only while holding the statistics lock, so the timer thread and the event handler
     * see the same value.
     */
    private boolean statisticsDirty;

    public DnsServiceImpl(Context context, PreferencesService preferencesService, ProtectionStatusProvider serviceStatus, DnsFilterService filterService) {
        log.info("Creating DnsService instance for {}", context);

        this.context = context;
        this.preferencesService = preferencesService;
        this.serviceStatus = serviceStatus;
        this.filterService = filterService;

        // Counters are restored from preferences so the totals carry over between instances.
        long totalRequests = preferencesService.getDnsTotalRequests();
        long blockedRequests = preferencesService.getDnsBlockedRequests();

        this.statistics = new DnsStatistics(totalRequests, blockedRequests);

        // Periodically persists the statistics if they have changed
        ThreadManager.scheduleAtFixedRate(30000L, this::saveStatistics);

        // Registration comes after every field is assigned, so an event delivered to
        // onDnsStatisticsChanged never finds statistics unset.
        EventBus.getInstance().register(this);
    }

    @Override
    public final DnsStatistics getStatistics() {
        return this.statistics;
    }

    @Override
    public final FilterUpdateResult checkDnsFiltersUpdate(boolean ignoreTimeFrame, boolean force) {
        // Returns null rather than a result when either filtering or statistics is off, so callers
        // must handle null.
        if (!isDnsActive()) {
            log.debug("DNS filtering is disabled. Don't check DNS filters update");
            return null;
        }

        return filterService.checkFiltersUpdate(ignoreTimeFrame, force);
    }

    @Override
    public final void setSelectedServer(DnsServer server) {
        preferencesService.setSelectedDnsServer(server);
    }

    @Override
    public final void setDnsServers(String dnsServersString) {
        log.info("Setting DNS servers from string: {}", dnsServersString);

        // "system" in any letter case clears the selection instead of choosing a server.
        if (StringUtils.equalsIgnoreCase(dnsServersString, "system")) {
            clearSelectedServer();
            return;
        }

        // Providers are looked up for the normalized preferred language.
        List<DnsProvider> dnsProviders = new DnsProviderLookup(context, LocaleUtils.normalize(preferencesService.getLanguage())).providers;

        // Provider servers are appended to this stored list only to widen the name and upstream
        // search below.
        List<DnsServer> savedServers = getServers();

        for (DnsProvider dnsProvider : dnsProviders) {
            // A provider name match wins at once and selects that provider's chosen server, so
            // later providers are neither compared nor pooled.
            if (StringUtils.equalsIgnoreCase(dnsProvider.getName(), dnsServersString)) {
                setSelectedServer(dnsProvider.getSelectedServer());
                return;
            }

            List<DnsServer> providerServers = dnsProvider.getServers();
            if (CollectionUtils.isNotEmpty(providerServers)) {
                savedServers.addAll(providerServers);
            }
        }

        for (DnsServer server : savedServers) {
            // Matches a server by case-insensitive name or by exact, case-sensitive membership of
            // the whole string in its upstreams. For example "a,b" matches only an upstream
            // literally equal to "a,b".
            if (StringUtils.equalsIgnoreCase(server.getName(), dnsServersString) ||
                    server.getUpstreams() != null && server.getUpstreams().contains(dnsServersString)) {
                log.info("Setting server: {}", server);
                setSelectedServer(server);
                return;
            }
        }

        // As a last resort, the text is split on commas into upstream addresses.
        List<String> upstreams = TextUtils2.split(dnsServersString, ",", true);

        if (CollectionUtils.isNotEmpty(upstreams)) {
            log.info("Setting server: {}", upstreams);

            DnsServerType dnsServerType = UpstreamTypeDetector.detectType(upstreams);

            // A null type means the detector could not classify the upstreams, so nothing is
            // stored and the caller gets an exception.
            if (dnsServerType == null) {
                log.warn("Invalid upstreams found: {}, not setting DNS servers", dnsServersString);
                throw new IllegalArgumentException("Invalid DNS server");
            }

            DnsServer dnsServer = new DnsServer(upstreams, context.getString(R.string.automation_dns_server), 100000, 1000000, dnsServerType);

            // The new server is written into the stored list before it is selected, so the
            // selection also appears among the saved servers.
            replaceServer(dnsServer);
            setSelectedServer(dnsServer);

            return;
        }

        // Reached when splitting yields no upstreams. The caller gets the same exception as for an
        // unclassifiable list.
        log.warn("Sever from automation intent is empty, doing nothing");

        throw new IllegalArgumentException("Invalid DNS server");
    }

    /**
     * Read-modify-write of the stored list under the instance lock. It finds the first entry with
     * the same id, removes it, appends the new server at the end and writes the list back. The
     * lock serializes concurrent replaceServer calls.
     */
    private void replaceServer(DnsServer server) {
        synchronized (this) {
            List<DnsServer> servers = getServers();
            DnsServer foundServer = null;

            for (DnsServer s : servers) {
                if (s.getId() == server.getId()) {
                    foundServer = s;
                    break;
                }
            }

            if (foundServer != null) {
                servers.remove(foundServer);
            }

            servers.add(server);
            setServers(servers);
        }
    }

    @Override
    public final void setServers(List<DnsServer> servers) {
        preferencesService.setDnsServers(servers);
    }

    @Override
    public final void setDnsFilteringEnabled(boolean enabled) {
        preferencesService.setDnsFilteringEnabled(enabled);
    }

    @Override
    public final void resetStatistics() {
        // Zeroing, flagging and saving happen under one lock. The stored counters become zero at
        // once rather than at the next 30-second tick, and no increment can slip in between the
        // reset and the save.
        synchronized (statistics) {
            statistics.reset();
            statisticsDirty = true;
            saveStatistics();
        }
    }

    @Override
    public final void setDnsStatisticsEnabled(boolean enabled) {
        preferencesService.setDnsStatisticsEnabled(enabled);
    }

    @Override
    public void saveStatistics() {
        synchronized (statistics) {
            if (statisticsDirty) {
                // Both values are read under the lock, so the saved pair reflects a single moment.
                long totalRequests = statistics.totalRequests;
                long blockedRequests = statistics.blockedRequests;

                preferencesService.saveDnsStatistics(totalRequests, blockedRequests);

                statisticsDirty = false;
            }
        }
    }

    @Override
    public final List<DnsServer> getServers() {
        return preferencesService.getDnsServers();
    }

    @Override
    public final FilteringStatus getStatus() {
        // Filter info and server status are left unset unless both filtering and statistics are
        // enabled.
        FilteringStatus filteringStatus = new FilteringStatus();
        filteringStatus.dnsEnabled = isDnsFilteringEnabled();
        filteringStatus.statisticsEnabled = isStatisticsEnabled();
        filteringStatus.protectionStatus = serviceStatus.getProtectionStatus();

        if (isDnsActive()) {
            filteringStatus.filtersInfo = filterService.getFiltersInfo();
            filteringStatus.dnsServerStatus = serviceStatus.getDnsServerStatus();
        }

        return filteringStatus;
    }

    @Override
    public final DnsServer getSelectedServer() {
        return preferencesService.getSelectedDnsServer();
    }

    @Override
    public final void clearSelectedServer() {
        preferencesService.setSelectedDnsServer(null);
    }

    @Override
    public final boolean isDnsFilteringEnabled() {
        return preferencesService.isDnsFilteringEnabled();
    }

    @Override
    public final boolean isStatisticsEnabled() {
        return preferencesService.isDnsStatisticsEnabled();
    }

    @Override
    public final boolean isDnsRunning() {
        // Running means active and the filter service reports status code 0.
        return isDnsActive() && filterService.getStatusCode() == 0;
    }

    /**
     * Both flags are required, so turning off statistics alone also stops filter update checks and
     * the status details.
     */
    private boolean isDnsActive() {
        return isDnsFilteringEnabled() && isStatisticsEnabled();
    }

    /**
     * Counts every event delivered by the bus; no enabled flag is checked here.
     */
    @Subscribe
    public void onDnsStatisticsChanged(DnsStatisticsEvent event) {
        // Locks the same object that increment locks internally, so the count and the dirty flag
        // change together as seen by saveStatistics.
        synchronized (this.statistics) {
            this.statistics.increment(event.blocked);
            this.statisticsDirty = true;
        }
    }
}
