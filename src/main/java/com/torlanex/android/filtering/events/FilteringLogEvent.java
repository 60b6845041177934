/*
 * Builds log entries that record what filtering did to network traffic: DNS lookups, proxied web
 * and tunnel requests, connections that were blocked, allowed or bypassed, removed HTML elements
 * and modified cookies. Each package-private static factory takes an event from the proxy or DNS
 * layer, picks an event type and request status, and fills the fields directly. Several factories
 * go through fillRequestUrl, which reads domain and so must run after it is set; it builds a
 * scheme-prefixed URL only when none was supplied. Native proxy events also pass through the rule
 * and response fillers, which flatten the applied rule groups and take a redirect target from 3xx
 * responses. Public getters and setters expose the result, and the nested ModifiedCookie carries a
 * cookie's before and after values through an Android Parcel.
 */
package com.torlanex.android.filtering.events;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.filtering.filter.ConnectionPackageResolver;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.net.AddressFormatter;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.AppliedStealthmodeOptions;
import com.torlanex.corelibs.proxy.BeforeRequestEvent;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.corelibs.proxy.CookieModifiedEvent;
import com.torlanex.corelibs.proxy.HtmlElementRemovedEvent;
import com.torlanex.corelibs.proxy.HttpHeader;
import com.torlanex.corelibs.proxy.ModifiedContentReason;
import com.torlanex.corelibs.proxy.ModifiedMetaReason;
import com.torlanex.corelibs.proxy.RequestProcessedEvent;
import com.torlanex.corelibs.proxy.RequestStatus;
import com.torlanex.dnslibs.proxy.DnsRequestProcessedEvent;
import com.torlanex.filter.NativeFilterRule;
import com.torlanex.filter.ResourceType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parcel
public class FilteringLogEvent {

    private static final int MAX_LENGTH = 1024;

    private static final String DNS_PROTO = "dns://";
    private static final String HTTPS_PROTO = "https://";
    private static final String TCP_PROTO = "tcp://";
    private static final String UDP_PROTO = "udp://";
    private static final String STUN_PROTO = "stun://";
    private static final String GQUIC_PROTO = "gquic://";
    private static final String IQUIC_PROTO = "quic://";
    private static final String UNKNOWN_PROTO = "unknown://";

    private static final String CONNECTION_URL_FORMAT = "%s%s";

    /**
     * Set to -1 by the bypassed, blocked and allowed connection factories; native proxy events
     * copy the proxy's session id, and the other factories leave the default 0.
     */
    private long sessionId;

    private FilteringLogEventType eventType;

    private String appName;
    private NativeFilterRule[] appliedRules;
    private String blockedUrl;
    private long elapsedTime;
    private ModifiedCookie modifiedCookie;
    private ArrayList appliedStealthModeOptions;
    private boolean thirdParty;
    private String packageName;
    private String dnsRequestType;
    private String dnsAnswer;
    private String dnsOriginalAnswer;
    private long startTime;
    /**
     * The one status treated as main, while requestStatuses may hold several; every factory except
     * the native proxy path sets both to the same single value.
     */
    private RequestStatus mainRequestStatus;
    private String httpMethod;
    private String requestUrl;
    private String domain;
    private String redirectUrl;
    private EnumSet<RequestStatus> requestStatuses;
    private long bytesSent;
    private long bytesReceived;
    private String referrerUrl;
    private EnumSet<ResourceType> resourceType;
    private EnumSet<ModifiedContentReason> modifiedContentReasons;
    private EnumSet<ModifiedMetaReason> modifiedMetaReasons;
    private String upstream;
    /**
     * Copied from the proxy event or the connection's destination; domain holds the formatted text
     * of an address when no host name is known.
     */
    private InetSocketAddress remoteAddress;
    private String htmlElement;
    private boolean safebrowsingHit;

    /**
     * Null-safe append: a null rule array adds nothing, so each optional rule group in
     * convertAppliedRulesToArray can be passed as it is.
     */
    private static void addRules(List<NativeFilterRule> resultRules, NativeFilterRule[] rules) {
        if (rules != null) {
            CollectionUtils.addAll(resultRules, rules);
        }
    }

    /*
     * Collects all rules from appliedRules into an array.
     * @param appliedRules collection of applied rules
     * @return array of applied rules
     */
    @NonNull
    private static NativeFilterRule[] convertAppliedRulesToArray(RequestProcessedEvent.AppliedRules appliedRules) {
        // Result order is the url rule, or the referrer rule when there is no url rule, then the
        // replace, stealth, csp and removeparam rules. E.g. url null, referrer R, replace [A, B]
        // and the rest null give [R, A, B].
        List<NativeFilterRule> resultRules = new ArrayList<>();
        if (appliedRules.url != null) {
            resultRules.add(appliedRules.url);
        } else if (appliedRules.referrer != null) {
            // Only show referrer rule if there is no url matching rule
            resultRules.add(appliedRules.referrer);
        }
        addRules(resultRules, appliedRules.replace);
        addRules(resultRules, appliedRules.stealth);
        addRules(resultRules, appliedRules.csp);
        addRules(resultRules, appliedRules.removeparam);

        // Empty when no group holds rules, never null, so native events always end up with an
        // appliedRules array.
        return resultRules.toArray(new NativeFilterRule[0]);
    }

    @NonNull
    static FilteringLogEvent createBypassedEvent(@NonNull ConnectionInfo connectionInfo, @NonNull Protocol protocol, long bytesSent, long bytesReceived) {
        // Describes a connection that passed without filtering: no rules, NONE statuses and the
        // byte counts supplied by the caller.
        FilteringLogEvent event = new FilteringLogEvent();
        event.sessionId = -1;
        event.eventType = FilteringLogEventType.CONNECTION;
        event.packageName = ConnectionPackageResolver.getPackageName(connectionInfo);
        event.startTime = connectionInfo.getCreationTime();
        // Duration measured from the connection's creation time to the moment of logging, e.g.
        // created at 1000 ms and logged at 1250 ms gives 250.
        event.elapsedTime = System.currentTimeMillis() - event.startTime;
        // The destination is required because domain, the synthesised URL and remoteAddress all
        // come from it.
        if (connectionInfo.getDstAddress() == null) {
            throw new IllegalArgumentException("Destination address is empty");
        }
        event.domain = AddressFormatter.formatAddress(connectionInfo.getDstAddress());
        // Must follow the domain assignment because the URL is built from it; requestUrl is still
        // empty on a new event, so fillRequestUrl always fills it here.
        fillRequestUrl(event, protocol);
        event.remoteAddress = connectionInfo.getDstAddress();
        event.resourceType = EnumSet.of(ResourceType.OTHER);
        event.requestStatuses = EnumSet.of(RequestStatus.NONE);
        event.mainRequestStatus = RequestStatus.NONE;
        event.bytesSent = bytesSent;
        event.bytesReceived = bytesReceived;
        return event;
    }

    @NonNull
    static FilteringLogEvent createCookieModifiedEvent(@NonNull String appName, BeforeRequestEvent request, CookieModifiedEvent cookieModifiedEvent) {
        // Cookie events get no timing from the proxy; the start time is the moment of logging and
        // elapsedTime stays 0.
        FilteringLogEvent event = new FilteringLogEvent();

        // Set time params
        event.startTime = System.currentTimeMillis();

        event.requestStatuses = EnumSet.of(RequestStatus.MODIFIED_META);
        event.mainRequestStatus = RequestStatus.MODIFIED_META;
        event.eventType = FilteringLogEventType.MODIFIED_COOKIE;
        // Keeps only the two cookie values, taken from the original and the modified cookie
        // objects.
        event.modifiedCookie = new ModifiedCookie(cookieModifiedEvent.original.getValue(), cookieModifiedEvent.modified.getValue());
        event.appliedRules = cookieModifiedEvent.appliedRules;
        event.packageName = appName;
        event.requestUrl = request.url;
        event.domain = request.host;
        return event;
    }

    @NonNull
    static FilteringLogEvent createDnsRequestProcessedEvent(@NonNull DnsRequestProcessedEvent dnsEvent, String upstream) {
        FilteringLogEvent event = new FilteringLogEvent();

        final String domain = TextUtils2.removeSuffix(".", dnsEvent.getDomain());

        event.eventType = FilteringLogEventType.DNS_REQUEST;
        // DNS events are attributed to the fixed DNS package rather than to the app that made the
        // lookup.
        event.packageName = FilteringPackageUtils.DNS_PACKAGE;
        event.requestUrl = DNS_PROTO + domain + "/";
        event.domain = domain;
        event.elapsedTime = dnsEvent.getElapsed();
        event.startTime = dnsEvent.getStartTime();
        event.resourceType = EnumSet.of(ResourceType.OTHER);
        event.dnsRequestType = dnsEvent.getType();

        // A blank upstream leaves the field null instead of storing an empty or whitespace value.
        if (StringUtils.isNotBlank(upstream)) {
            event.upstream = upstream;
        }

        // The trimmed answer wins; when it is blank the response status is shown instead, and when
        // both are blank dnsAnswer stays null.
        if (StringUtils.isNotBlank(dnsEvent.getAnswer())) {
            event.dnsAnswer = StringUtils.trim(dnsEvent.getAnswer());
        } else if (StringUtils.isNoneBlank(dnsEvent.getStatus())) {
            event.dnsAnswer = dnsEvent.getStatus();
        }

        if (StringUtils.isNotBlank(dnsEvent.getOriginalAnswer())) {
            event.dnsOriginalAnswer = StringUtils.trim(dnsEvent.getOriginalAnswer());
        }

        List<String> rules = dnsEvent.getRules();
        boolean withoutMatchedRules = CollectionUtils.isEmpty(rules);

        // Byte counts are recorded only when no rule matched or the match was a whitelist rule; a
        // lookup blocked by a rule keeps 0 for both.
        if (withoutMatchedRules || dnsEvent.isWhitelist()) {
            event.bytesSent = dnsEvent.getBytesSent();
            event.bytesReceived = dnsEvent.getBytesReceived();
        }

        if (withoutMatchedRules) {
            event.requestStatuses = EnumSet.of(RequestStatus.NONE);
            event.mainRequestStatus = RequestStatus.NONE;
        } else {
            // rules and getFilterListIds() are read as parallel arrays: the rule at index i
            // belongs to the list id at index i, so the id array must be at least as long as the
            // rule list.
            NativeFilterRule[] appliedRules = new NativeFilterRule[rules.size()];
            for (int i = 0; i < rules.size(); i++) {
                String ruleText = rules.get(i);
                int filterId = dnsEvent.getFilterListIds()[i];

                // Each DNS rule is rebuilt as a BASIC_BLOCKING rule that carries only its text and
                // list id, whitelist matches included.
                NativeFilterRule rule = createNativeFilterRule(ruleText, filterId);
                appliedRules[i] = rule;
            }
            event.appliedRules = appliedRules;
            // With matched rules the status depends only on the whitelist flag: ALLOWED for a
            // whitelist match, BLOCKED otherwise.
            RequestStatus requestStatus = dnsEvent.isWhitelist() ? RequestStatus.ALLOWED : RequestStatus.BLOCKED;
            event.requestStatuses = EnumSet.of(requestStatus);
            event.mainRequestStatus = requestStatus;
        }
        return event;
    }

    @Nullable
    static FilteringLogEvent createHtmlElementRemovedEvent(@NonNull HtmlElementRemovedEvent elementRemovedEvent, @NonNull BeforeRequestEvent beforeRequestEvent, @NonNull String pkgName) {
        // Returns null when the removal carries no element text, so callers must handle a missing
        // event.
        String elementHtml = elementRemovedEvent.htmlElement;
        if (elementHtml == null) {
            return null;
        }
        // Long markup is cut to its first 1000 characters plus "...", e.g. a 1500-character
        // element is stored as 1003 characters.
        if (elementHtml.length() > 1000) {
            elementHtml = elementHtml.substring(0, 1000) + "...";
        }

        FilteringLogEvent event = new FilteringLogEvent();
        event.htmlElement = elementHtml;
        // Removing an element counts as a content modification, with HTML_ELEM_REMOVED as its only
        // reason.
        event.requestStatuses = EnumSet.of(RequestStatus.MODIFIED_CONTENT);
        event.mainRequestStatus = RequestStatus.MODIFIED_CONTENT;
        event.modifiedContentReasons = EnumSet.of(ModifiedContentReason.HTML_ELEM_REMOVED);
        event.eventType = FilteringLogEventType.REMOVED_HTML;
        final NativeFilterRule filterRule = elementRemovedEvent.filterRule;
        // appliedRules stays null when the removal has no rule attached.
        if (filterRule != null) {
            event.appliedRules = new NativeFilterRule[]{filterRule};
        }
        event.blockedUrl = elementRemovedEvent.blockedUrl;
        event.packageName = pkgName;
        event.requestUrl = beforeRequestEvent.url;
        event.domain = beforeRequestEvent.host;
        event.startTime = System.currentTimeMillis();
        event.resourceType = elementRemovedEvent.resourceType;

        return event;
    }

    /**
     * Sets only type, list id and text; every other NativeFilterRule field keeps its default.
     */
    private static NativeFilterRule createNativeFilterRule(String ruleText, int filterListId) {
        NativeFilterRule rule = new NativeFilterRule();
        rule.type = NativeFilterRule.RuleType.BASIC_BLOCKING;
        rule.filterListId = filterListId;
        rule.ruleText = ruleText;

        return rule;
    }

    @NonNull
    static FilteringLogEvent createNativeProxyRequestProcessedEvent(@NonNull RequestProcessedEvent event) {
        FilteringLogEvent logEvent = new FilteringLogEvent();
        // Maps the proxy protocol to the event type: HTTP1 and HTTP2 are web requests, TCP and TLS
        // are tunnels, and GQUIC, IQUIC, UDP and STUN/TURN are plain connections; any other
        // protocol throws.
        switch (event.protocol) {
            case HTTP1:
            case HTTP2:
                logEvent.eventType = FilteringLogEventType.WEB_REQUEST;
                break;
            case TCP:
            case TLS:
                logEvent.eventType = FilteringLogEventType.TUNNEL_REQUEST;
                break;
            case GQUIC:
            case IQUIC:
            case UDP:
            case STUN_TURN:
                logEvent.eventType = FilteringLogEventType.CONNECTION;
                break;
            default:
                throw new RuntimeException("Unknown event type " + event.protocol);
        }

        logEvent.sessionId = event.sessionId;
        logEvent.packageName = event.appName;
        logEvent.httpMethod = event.httpMethod;
        logEvent.requestUrl = event.requestUrl;
        logEvent.referrerUrl = event.referrerUrl;
        logEvent.thirdParty = event.thirdParty;
        logEvent.domain = event.host;
        // When the proxy reports no host, the formatted remote address becomes the domain, so
        // fillRequestUrl below has something to build from.
        if (StringUtils.isEmpty(logEvent.domain) && event.remoteAddress != null) {
            logEvent.domain = AddressFormatter.formatAddress(event.remoteAddress);
        }
        // Only a missing URL is synthesised, and only after domain is final because the URL is
        // built from it.
        if (StringUtils.isEmpty(logEvent.requestUrl)) {
            fillRequestUrl(logEvent, event.protocol);
        }

        logEvent.modifiedContentReasons = event.modifiedContentReason;
        logEvent.modifiedMetaReasons = event.modifiedMetaReason;

        // Timing and byte counts come straight from the proxy, unlike the connection factories,
        // which compute elapsed time at logging.
        logEvent.elapsedTime = event.elapsed;
        logEvent.startTime = event.startTime;

        logEvent.bytesSent = event.bytesSent;
        logEvent.bytesReceived = event.bytesReceived;

        logEvent.remoteAddress = event.remoteAddress;

        // Response data first, then rule properties; the rule filler sets statuses, rules,
        // resource type, the safe browsing flag and stealth options, none of which are set above.
        fillResponseDataFromNativeEvent(logEvent, event);
        fillFilteringRulePropertiesFromNativeEvent(logEvent, event);

        return logEvent;
    }

    @NonNull
    static FilteringLogEvent createNetworkRequestBlockedEvent(@NonNull ConnectionInfo connectionInfo, NativeFilterRule nativeFilterRule, @NonNull Protocol protocol) {
        // Shares the connection setup with the allowed variant and differs only in the BLOCKED
        // status and in leaving the byte counts at 0.
        FilteringLogEvent event = createNetworkRequestEvent(connectionInfo, nativeFilterRule, protocol);
        event.sessionId = -1;
        event.requestStatuses = EnumSet.of(RequestStatus.BLOCKED);
        event.mainRequestStatus = RequestStatus.BLOCKED;
        return event;
    }

    @NonNull
    private static FilteringLogEvent createNetworkRequestEvent(@NonNull ConnectionInfo connectionInfo, NativeFilterRule nativeFilterRule, @NonNull Protocol protocol) {
        // Common base for the blocked and allowed connection events; callers then set sessionId,
        // the statuses and, for allowed events, the byte counts.
        FilteringLogEvent event = new FilteringLogEvent();

        if (connectionInfo.getDstAddress() == null) {
            throw new IllegalArgumentException("remoteAddress is empty");
        }

        event.eventType = FilteringLogEventType.CONNECTION;
        // Takes the name from ConnectionInfo.getAppName, whereas createBypassedEvent resolves it
        // with ConnectionPackageResolver.
        event.packageName = ConnectionInfo.getAppName(connectionInfo);
        event.domain = AddressFormatter.formatAddress(connectionInfo.getDstAddress());
        fillRequestUrl(event, protocol);
        // Set time params
        event.startTime = connectionInfo.getCreationTime();
        event.elapsedTime = System.currentTimeMillis() - event.startTime;
        // Loopback destinations keep their domain and URL but get no remoteAddress.
        if (connectionInfo.getDstAddress() != null && !connectionInfo.getDstAddress().getAddress().isLoopbackAddress()) {
            event.remoteAddress = connectionInfo.getDstAddress();
        }
        event.resourceType = EnumSet.of(ResourceType.OTHER);
        // A null rule leaves appliedRules null, which appliedRulesContain and
        // getGroupedAppliedRules both treat as no rules.
        if (nativeFilterRule != null) {
            event.appliedRules = new NativeFilterRule[]{nativeFilterRule};
        }
        return event;
    }

    @NonNull
    static FilteringLogEvent createNetworkRequestWhitelistedEvent(@NonNull ConnectionInfo connectionInfo, NativeFilterRule nativeFilterRule, @NonNull Protocol protocol, long bytesSent, long bytesReceived) {
        // Unlike the blocked variant, the allowed event records the caller's byte counts.
        FilteringLogEvent event = createNetworkRequestEvent(connectionInfo, nativeFilterRule, protocol);
        event.sessionId = -1;
        event.requestStatuses = EnumSet.of(RequestStatus.ALLOWED);
        event.mainRequestStatus = RequestStatus.ALLOWED;
        event.bytesSent = bytesSent;
        event.bytesReceived = bytesReceived;
        return event;
    }

    /**
     * @param logEvent - log event and filtering info.
     * @param protocol - protocol type.
     */
    private static void fillRequestUrl(@NonNull FilteringLogEvent logEvent, @NonNull Protocol protocol) {
        // An existing URL is kept, so the method only fills a gap and may be called on any event.
        if (StringUtils.isNotEmpty(logEvent.requestUrl)) {
            return;
        }
        switch (protocol) {
            case HTTP1:
            case HTTP2:
            case TLS:
                logEvent.requestUrl = getDomainWithProtocol(HTTPS_PROTO, logEvent.domain);
                break;
            case TCP:
                logEvent.requestUrl = getDomainWithProtocol(TCP_PROTO, logEvent.domain);
                break;
            case UDP:
                logEvent.requestUrl = getDomainWithProtocol(UDP_PROTO, logEvent.domain);
                break;
            case GQUIC:
                logEvent.requestUrl = getDomainWithProtocol(GQUIC_PROTO, logEvent.domain);
                break;
            case IQUIC:
                logEvent.requestUrl = getDomainWithProtocol(IQUIC_PROTO, logEvent.domain);
                break;
            case STUN_TURN:
                logEvent.requestUrl = getDomainWithProtocol(STUN_PROTO, logEvent.domain);
                break;
            default:
                logEvent.requestUrl = getDomainWithProtocol(UNKNOWN_PROTO, logEvent.domain);
                break;
        }
    }

    /**
     * Fill properties of the filtering log event with additional info from the RequestProcessedEvent
     *
     * @param event     - log event to fill
     * @param nativeRPE - parsed response from the native proxy
     */
    private static void fillFilteringRulePropertiesFromNativeEvent(@NonNull FilteringLogEvent event, @NonNull RequestProcessedEvent nativeRPE) {
        // Statuses, resource type and reason sets are assigned as the native event's own objects,
        // not copies.
        event.resourceType = nativeRPE.resourceType;
        event.requestStatuses = nativeRPE.requestStatus;
        event.mainRequestStatus = nativeRPE.mainRequestStatus;
        // Flattens the native rule groups; convertAppliedRulesToArray sets the order.
        event.appliedRules = convertAppliedRulesToArray(nativeRPE.appliedRules);
        event.safebrowsingHit = nativeRPE.safebrowsingHit;
        event.modifiedMetaReasons = nativeRPE.modifiedMetaReason;
        event.modifiedContentReasons = nativeRPE.modifiedContentReason;

        fillResponseDataFromNativeEvent(event, nativeRPE);

        Set<AppliedStealthmodeOptions> stealthmodeOptions = nativeRPE.appliedStealthmodeOptions;
        // NONE is removed from the native set itself, so a set holding only NONE counts as empty
        // and appliedStealthModeOptions stays null.
        stealthmodeOptions.remove(AppliedStealthmodeOptions.NONE);
        if (CollectionUtils.isEmpty(stealthmodeOptions)) {
            return;
        }
        // Copied into an ArrayList, the raw list type that this field and its accessors use.
        event.appliedStealthModeOptions = new ArrayList<>(stealthmodeOptions);
    }

    private static void fillResponseDataFromNativeEvent(@NonNull FilteringLogEvent event, @NonNull RequestProcessedEvent nativeRPE)
    {
        try {
            // Only 3xx responses are examined; for any other code redirectUrl is left as it was.
            int responseCode = nativeRPE.responseStatusCode;
            if (responseCode >= 300 && responseCode < 400) {
                for (HttpHeader header : nativeRPE.responseHeaders.getHeaders()) {
                    // Header names match case-insensitively, and if several Location headers exist
                    // the last one wins.
                    if (StringUtils.equalsIgnoreCase("location", header.getName())) {
                        event.redirectUrl = header.getValue();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the event is still produced, just without
            // a redirect URL.
            final Logger logger = LoggerFactory.getLogger(FilteringLogEvent.class);
            logger.error("Cannot fill response data\n", e);
        }
    }

    @NonNull
    private static String getDomainWithProtocol(@NonNull String protocol, @NonNull String domain) {
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        return String.format(Locale.ENGLISH, CONNECTION_URL_FORMAT, protocol, domain);
    }

    /**
     * True when any applied rule's text contains the given substring; StringUtils.contains returns
     * false when either side is null, so a null text or null rule text never matches.
     */
    public boolean appliedRulesContain(String text) {
        if (ArrayUtils.isEmpty(appliedRules)) return false;
        for (NativeFilterRule r : appliedRules) {
            if (StringUtils.contains(r.ruleText, text)) {
                return true;
            }
        }
        return false;
    }

    public String getAppName() {
        return appName;
    }

    public NativeFilterRule[] getAppliedRules() {
        return appliedRules;
    }

    public ArrayList getAppliedStealthModeOptions() {
        return appliedStealthModeOptions;
    }

    public String getBlockedUrl() {
        return blockedUrl;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public String getDnsAnswer() {
        return dnsAnswer;
    }

    public String getDnsOriginalAnswer() {
        return dnsOriginalAnswer;
    }

    public String getDnsRequestType() {
        return dnsRequestType;
    }

    public String getDomain() {
        return domain;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public FilteringLogEventType getEventType() {
        return eventType;
    }

    /**
     * Builds a new map on each call, keyed by filter list id, with rules kept in their original
     * order, e.g. rules from lists 2, 5, 2 give {2: [first, third], 5: [second]}; no rules give an
     * empty map.
     */
    public Map<Integer, List<NativeFilterRule>> getGroupedAppliedRules() {
        final Map<Integer, List<NativeFilterRule>> groupedAppliedRules = new HashMap<>();
        if (ArrayUtils.isEmpty(appliedRules)) {
            return groupedAppliedRules;
        }
        for (NativeFilterRule rule : appliedRules) {
            List<NativeFilterRule> rules = groupedAppliedRules.get(rule.filterListId);
            if (rules == null) {
                rules = new ArrayList<>();
            }
            rules.add(rule);
            // Putting the list back is needed for a list created just above and has no effect for
            // a key already present.
            groupedAppliedRules.put(rule.filterListId, rules);
        }
        return groupedAppliedRules;
    }

    public String getHtmlElement() {
        return htmlElement;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public RequestStatus getMainRequestStatus() {
        return mainRequestStatus;
    }

    public EnumSet<ModifiedContentReason> getModifiedContentReasons() {
        return modifiedContentReasons;
    }

    public ModifiedCookie getModifiedCookie() {
        return modifiedCookie;
    }

    public EnumSet<ModifiedMetaReason> getModifiedMetaReasons() {
        return modifiedMetaReasons;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getReferrerUrl() {
        return referrerUrl;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public EnumSet<RequestStatus> getRequestStatuses() {
        return requestStatuses;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public EnumSet<ResourceType> getResourceType() {
        return resourceType;
    }

    public boolean getSafebrowsingHit() {
        return safebrowsingHit;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUpstream() {
        return upstream;
    }

    public boolean isThirdParty() {
        return thirdParty;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppliedRules(NativeFilterRule[] appliedRules) {
        this.appliedRules = appliedRules;
    }

    public void setAppliedStealthModeOptions(ArrayList appliedStealthModeOptions) {
        this.appliedStealthModeOptions = appliedStealthModeOptions;
    }

    public void setBlockedUrl(String blockedUrl) {
        this.blockedUrl = blockedUrl;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setDnsAnswer(String dnsAnswer) {
        this.dnsAnswer = dnsAnswer;
    }

    public void setDnsOriginalAnswer(String dnsOriginalAnswer) {
        this.dnsOriginalAnswer = dnsOriginalAnswer;
    }

    public void setDnsRequestType(String dnsRequestType) {
        this.dnsRequestType = dnsRequestType;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setEventType(FilteringLogEventType eventType) {
        this.eventType = eventType;
    }

    public void setHtmlElement(String htmlElement) {
        this.htmlElement = htmlElement;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setMainRequestStatus(RequestStatus mainRequestStatus) {
        this.mainRequestStatus = mainRequestStatus;
    }

    public void setModifiedContentReasons(EnumSet<ModifiedContentReason> modifiedContentReasons) {
        this.modifiedContentReasons = modifiedContentReasons;
    }

    public void setModifiedCookie(ModifiedCookie modifiedCookie) {
        this.modifiedCookie = modifiedCookie;
    }

    public void setModifiedMetaReasons(EnumSet<ModifiedMetaReason> modifiedMetaReasons) {
        this.modifiedMetaReasons = modifiedMetaReasons;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRequestStatuses(EnumSet<RequestStatus> requestStatuses) {
        this.requestStatuses = requestStatuses;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setResourceType(EnumSet<ResourceType> resourceType) {
        this.resourceType = resourceType;
    }

    public void setSafebrowsingHit(boolean safebrowsingHit) {
        this.safebrowsingHit = safebrowsingHit;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setThirdParty(boolean thirdParty) {
        this.thirdParty = thirdParty;
    }

    public void setUpstream(String upstream) {
        this.upstream = upstream;
    }

    /**
     * Holds a cookie's two values for an Android Parcel; writeToParcel and the Parcel constructor
     * must use the same order, original value first.
     */
    public static class ModifiedCookie implements Parcelable {

        ModifiedCookie(String originalCookie, String modifiedCookie) {
            this.originalValue = originalCookie;
            this.modifiedValue = modifiedCookie;
        }

        /**
         * Reads the two strings in the order writeToParcel writes them.
         */
        ModifiedCookie(android.os.Parcel p) {
            this.originalValue = p.readString();
            this.modifiedValue = p.readString();
        }

        @Override
        public int describeContents() {
            // 0 declares that the parcel holds no special objects such as file descriptors.
            return 0;
        }

        public String originalValue;
        public String modifiedValue;

        @Override
        public void writeToParcel(android.os.Parcel parcel, int i) {
            // Values are written through TextUtils2.truncate, so a reader gets that method's
            // output, which need not equal the raw field.
            parcel.writeString(TextUtils2.truncate(originalValue));
            parcel.writeString(TextUtils2.truncate(modifiedValue));
        }

        /**
         * The Android Parcelable mechanism finds this factory by its field name and uses it to
         * rebuild single instances and arrays.
         */
        public static final Creator<ModifiedCookie> CREATOR = new Creator<ModifiedCookie>() {
            @Override
            public ModifiedCookie createFromParcel(android.os.Parcel in) {
                return new ModifiedCookie(in);
            }

            @Override
            public ModifiedCookie[] newArray(int size) {
                return new ModifiedCookie[size];
            }
        };
    }
}
