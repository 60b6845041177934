/*
 * Carries one processed request as public fields, built from raw values passed to the constructor.
 * The constructor copies plain values and turns integer codes and bitmasks into enums and EnumSets
 * through each enum type's static helpers. It also rebuilds the remote endpoint from raw address
 * bytes and a port. AppliedRules groups the filter rules that matched the request.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.network.Protocol;
import com.torlanex.filter.NativeFilterRule;
import com.torlanex.filter.ResourceType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.EnumSet;

public class RequestProcessedEvent {
    /**
     * Array-typed kinds can hold several matching rules; referrer and url hold at most one rule
     * each.
     */
    public static class AppliedRules {
        public NativeFilterRule cookie[];
        public NativeFilterRule csp[];
        public NativeFilterRule removeparam[];
        public NativeFilterRule removeheader[];
        public NativeFilterRule stealth[];
        public NativeFilterRule replace[];
        public NativeFilterRule badfilter[];
        public NativeFilterRule referrer;
        public NativeFilterRule url;
    }

    public String appName;
    public AppliedRules appliedRules;
    public EnumSet<AppliedStealthmodeOptions> appliedStealthmodeOptions;
    public long bytesReceived;
    public long bytesSent;
    public long elapsed;
    public EnumSet<ExecutedParentalControlActions> executedParentalControlActions;
    public FilterAction filterAction;
    public String host;
    public String httpMethod;
    public boolean safebrowsingHit;
    /**
     * Null when the raw address bytes could not be turned into an InetAddress.
     */
    public InetSocketAddress remoteAddress;
    public long requestId;
    public HttpHeaders requestHeaders;
    /**
     * A bitmask-derived set from requestModifyStatus that can hold several flags at once.
     * mainRequestStatus instead comes from requestStatus by exact match and falls back to NONE.
     */
    public EnumSet<RequestStatus> requestStatus;
    public RequestStatus mainRequestStatus;
    public String requestUrl;
    public EnumSet<ResourceType> resourceType;
    public HttpHeaders responseHeaders;
    public int responseStatusCode;
    public String responseStatusDescription;
    public String referrerUrl;
    public long sessionId;
    public long startTime;
    public boolean thirdParty;
    public EnumSet<ModifiedMetaReason> modifiedMetaReason;
    public EnumSet<ModifiedContentReason> modifiedContentReason;
    /**
     * Taken from the constructor's pid argument.
     */
    public long processId;
    public Protocol protocol;

    /**
     * Several parameters land in fields with different names: pid becomes processId, httpStatus
     * responseStatusCode, requestStartTime startTime, requestElapsed elapsed, contentSize
     * bytesSent and downloadedSize bytesReceived.
     */
    public RequestProcessedEvent(long sessionId,
                                 long requestId,
                                 String appName,
                                 long pid,
                                 byte[] remoteAddress,
                                 int remotePort,
                                 int protocol,
                                 int requestStatus,
                                 int requestModifyStatus,
                                 int requestModifyContentStatus,
                                 int requestModifyMetaStatus,
                                 int filterAction,
                                 boolean thirdParty,
                                 int resourceType,
                                 String requestUrl,
                                 String host,
                                 String referrerUrl,
                                 boolean safebrowsingHit,
                                 String httpMethod,
                                 int httpStatus,
                                 String httpStatusDescription,
                                 long requestStartTime,
                                 long requestElapsed,
                                 long contentSize,
                                 long downloadedSize,
                                 AppliedRules appliedRules,
                                 HttpHeaders requestHeaders,
                                 HttpHeaders responseHeaders,
                                 int appliedStealthOptions,
                                 int executedParentalControlActions) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.appName = appName;
        this.processId = pid;
        this.protocol = Protocol.getByCode(protocol);
        // requestStatus must equal one flag value exactly, so a combined value such as 12 maps to
        // NONE. requestModifyStatus on the next line is split into every set flag.
        this.mainRequestStatus = RequestStatus.exactStatus(requestStatus);
        this.requestStatus = RequestStatus.toEnumSet(requestModifyStatus);
        this.modifiedMetaReason = ModifiedMetaReason.toEnumSet(requestModifyMetaStatus);
        this.modifiedContentReason = ModifiedContentReason.toEnumSet(requestModifyContentStatus);
        this.filterAction = FilterAction.getByCode(filterAction);
        this.thirdParty = thirdParty;
        this.resourceType = ResourceType.toEnumSet(resourceType);
        this.requestUrl = requestUrl;
        this.host = host;
        this.referrerUrl = referrerUrl;
        this.safebrowsingHit = safebrowsingHit;
        this.httpMethod = httpMethod;
        this.responseStatusCode = httpStatus;
        this.responseStatusDescription = httpStatusDescription;
        this.startTime = requestStartTime;
        this.elapsed = requestElapsed;
        this.bytesSent = contentSize;
        this.bytesReceived = downloadedSize;
        this.appliedRules = appliedRules;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
        this.appliedStealthmodeOptions = AppliedStealthmodeOptions.toEnumSet(appliedStealthOptions);
        this.executedParentalControlActions = ExecutedParentalControlActions.toEnumSet(executedParentalControlActions);

        // InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other length throws
        // UnknownHostException, leaving remoteAddress null instead of failing the whole event. A
        // port outside 0 to 65535 throws IllegalArgumentException, which is not caught.
        try {
            this.remoteAddress = new InetSocketAddress(InetAddress.getByAddress(remoteAddress), remotePort);
        } catch (UnknownHostException e) {
            this.remoteAddress = null;
        }
    }
}
