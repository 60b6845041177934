package com.torlanex.android.filtering.events;

import androidx.annotation.Nullable;

import com.event.bus.ThreadChecker;
import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.dnslibs.proxy.DnsRequestProcessedEvent;
import com.torlanex.filter.NativeFilterRule;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bus of the filtering events. The VPN and the filtering engine post from their own threads,
 * so the bus does not check threads. The post methods build the filtering log events through
 * the factories of {@link FilteringLogEvent}.
 */
public final class EventBus {

    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);

    private static final EventBus instance = new EventBus();

    private final com.event.bus.EventBus bus = new com.event.bus.EventBus("filtering", ThreadChecker.NO_OP);

    private EventBus() {
    }

    /**
     * @return the filtering event bus
     */
    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Registers the subscriber methods of the object.
     */
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    /**
     * Unregisters the subscriber methods of the object.
     */
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Posts any event object.
     */
    public void post(Object event) {
        bus.post(event);
    }

    /**
     * Posts that a connection of the app was rejected by its firewall rules.
     */
    public void postConnectionRejected(String packageName) {
        post(new ConnectionRejectedEvent(packageName));
    }

    /**
     * Posts a filtering log event of a blocked connection.
     *
     * @param rule the blocking rule, or null when the settings blocked it
     */
    public void postConnectionBlocked(ConnectionInfo connectionInfo, @Nullable NativeFilterRule rule, Protocol protocol) {
        postLogEvent(() -> FilteringLogEvent.createNetworkRequestBlockedEvent(connectionInfo, rule, protocol));
    }

    /**
     * Posts the blocking statistics of a connection or request.
     */
    public void postFilteringStats(String packageName, FilteringMode mode, String host, int filterListId, int blockedCount, int threatCount) {
        post(new FilteringStatsEvent(packageName, mode, host, filterListId, blockedCount, threatCount));
    }

    /**
     * Posts a filtering log event of a closed connection that no rule matched.
     */
    public void postConnectionClosed(ConnectionInfo connectionInfo, Protocol protocol, long bytesSent, long bytesReceived) {
        postLogEvent(() -> FilteringLogEvent.createBypassedEvent(connectionInfo, protocol, bytesSent, bytesReceived));
    }

    /**
     * Posts a filtering log event of a closed connection that an unblocking rule let through.
     */
    public void postRuleConnectionClosed(ConnectionInfo connectionInfo, NativeFilterRule rule, Protocol protocol, long bytesSent, long bytesReceived) {
        postLogEvent(() -> FilteringLogEvent.createNetworkRequestWhitelistedEvent(connectionInfo, rule, protocol, bytesSent, bytesReceived));
    }

    /**
     * Posts a processed DNS request: its filtering log event and its counter event.
     *
     * @param upstream the upstream that answered, may be null
     */
    public void postDnsRequestProcessed(DnsRequestProcessedEvent dnsEvent, @Nullable String upstream) {
        post(new DnsStatisticsEvent(!dnsEvent.isWhitelist() && CollectionUtils.isNotEmpty(dnsEvent.getRules())));
        postLogEvent(() -> FilteringLogEvent.createDnsRequestProcessedEvent(dnsEvent, upstream));
    }

    /**
     * Posts a new status of the VPN service.
     */
    public void postVpnStatus(VpnServiceStatus status, @Nullable Exception error) {
        post(new VpnStatusEvent(status, error));
    }

    private interface EventFactory {
        FilteringLogEvent create();
    }

    /**
     * Builds the event and posts it; a connection the factory cannot describe is logged, not
     * thrown into the caller (the VPN threads).
     */
    private void postLogEvent(EventFactory factory) {
        FilteringLogEvent event;
        try {
            event = factory.create();
        } catch (RuntimeException ex) {
            logger.warn("Cannot create a filtering log event\n", ex);
            return;
        }
        post(event);
    }
}
