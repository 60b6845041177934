package com.torlanex.android.filtering.filter;

import androidx.annotation.Nullable;

import com.torlanex.filter.NativeFilterRule;
import com.torlanex.filter.NativeNetworkFilterImpl;
import com.torlanex.filter.NetworkFilter;

import java.io.Closeable;
import java.io.IOException;

/**
 * Matches connections against the $network rules, over the native network filter.
 */
public class ConnectionFilter implements Closeable {

    private final NetworkFilter networkFilter;

    ConnectionFilter(NetworkFilter networkFilter) {
        this.networkFilter = networkFilter;
    }

    /**
     * @return an empty filter
     */
    public static ConnectionFilter create() {
        return new ConnectionFilter(new NativeNetworkFilterImpl());
    }

    /**
     * Adds a $network rule.
     *
     * @return true if the rule was valid and added
     */
    public boolean addRule(String ruleText, int filterListId) {
        return networkFilter.addRule(ruleText, filterListId);
    }

    /**
     * Finds the rule for a connection.
     *
     * @param hostAddress destination IP address
     * @param appName     package name of the app (matched as the rule's host name part)
     * @return the matching rule, or null
     */
    @Nullable
    public NativeFilterRule findRule(String hostAddress, String appName) {
        return networkFilter.findRule(hostAddress, appName);
    }

    @Override
    public void close() throws IOException {
        networkFilter.close();
    }
}
