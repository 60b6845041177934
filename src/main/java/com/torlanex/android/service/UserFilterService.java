package com.torlanex.android.service;

import java.util.List;

/**
 * A user filter: the rules the user wrote or added from the filtering log (filter -1) or the DNS
 * user filter (filter -3).
 */
public interface UserFilterService {

    /** @return the id of the filter: -1 for the user filter, -3 for the DNS user filter */
    int getFilterId();

    /** @return the rules of the filter, in the order they were added */
    List<String> getRules();

    /**
     * Adds the rules (one a line) to the filter; the rules it already has stay, a rule it already
     * has is not added twice.
     */
    void addRules(String rules);

    /** Switches the filter on or off. */
    void apply(boolean enabled);
}
