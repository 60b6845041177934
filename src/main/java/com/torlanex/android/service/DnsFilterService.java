package com.torlanex.android.service;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.annotation.Nullable;

import com.torlanex.android.model.FilterUpdateResult;
import com.torlanex.android.model.filters.DnsFilter;

import java.util.List;

/**
 * The DNS filters (their list, rules and updates) and the DNS user filter.
 */
public interface DnsFilterService {

    /** Id of the DNS user filter. */
    int USER_FILTER_ID = -3;

    /** Status code: every enabled filter has its rules. */
    int STATUS_OK = 0;

    /** Status code: an enabled filter has no rules yet (never downloaded). */
    int STATUS_RULES_MISSING = 1;

    /** @return a new, mutable list of the DNS filters */
    List<DnsFilter> getFilters();

    /** @return the filter with the id, or null */
    @Nullable
    DnsFilter getFilter(int filterId);

    /** @return the enabled DNS filters */
    List<DnsFilter> getFiltersInfo();

    /** @return {@link #STATUS_OK} or {@link #STATUS_RULES_MISSING} */
    int getStatusCode();

    void setFilterEnabled(DnsFilter filter, Boolean enabled);

    /** Removes a filter and its rules. */
    void removeFilter(int filterId);

    /** Puts back the default DNS filters, dropping the added ones and their rules. */
    void resetToDefaults();

    /**
     * Downloads the enabled filters that have a subscription URL and compiles them anew.
     *
     * @param ignoreTimeFrame check even when the last check was less than an hour ago
     * @param force           download every filter, also those updated less than a day ago
     */
    FilterUpdateResult checkFiltersUpdate(boolean ignoreTimeFrame, boolean force);

    /**
     * Adds a DNS filter from a URL (http, https) or a file (content:, file:) in the background.
     * The progress dialog is dismissed and the outcome shown on the activity when done.
     */
    void importFilter(Activity activity, @Nullable ProgressDialog progressDialog, String uri);

    boolean isUserFilterEnabled();

    void setUserFilterEnabled(boolean enabled);

    /** @return the number of rules of the DNS user filter */
    int getUserRulesCount();

    /** Removes a rule from the DNS user filter. */
    void removeUserRule(String ruleText);

    /** @return the name of the DNS filter (or the user filter) with the id; null if unknown */
    @Nullable
    String getFilterName(int filterId);
}
