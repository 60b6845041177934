package com.torlanex.dnslibs.proxy;

import java.util.ArrayList;
import java.util.List;

/**
 * One DNS request the DNS proxy has processed.
 */
public class DnsRequestProcessedEvent {
    private String domain;
    private String type;
    private long startTime;
    private long elapsed;
    private String status;
    private String answer;
    private String originalAnswer;
    private List<String> rules = new ArrayList<>();
    private int[] filterListIds = new int[0];
    private boolean whitelist;
    private long bytesSent;
    private long bytesReceived;

    /** Queried domain name, as sent (may end with a dot). */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Query type, e.g. "A" or "AAAA". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Start of processing, milliseconds since the epoch. */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Processing time in milliseconds. */
    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /** Response code, e.g. "NOERROR". */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The answer sent to the client. */
    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /** The upstream's answer when filtering changed it, else empty. */
    public String getOriginalAnswer() {
        return originalAnswer;
    }

    public void setOriginalAnswer(String originalAnswer) {
        this.originalAnswer = originalAnswer;
    }

    /** Texts of the rules that matched. */
    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    /** Filter list ids of the matched rules, parallel to {@link #getRules()}. */
    public int[] getFilterListIds() {
        return filterListIds;
    }

    public void setFilterListIds(int[] filterListIds) {
        this.filterListIds = filterListIds;
    }

    /** True when an exception rule matched. */
    public boolean isWhitelist() {
        return whitelist;
    }

    public void setWhitelist(boolean whitelist) {
        this.whitelist = whitelist;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }
}
