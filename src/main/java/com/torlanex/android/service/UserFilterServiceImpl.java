/*
 * Reads and extends one user filter's rules, which the preferences keep as one newline-joined
 * string. The dns flag picks between the DNS and the regular preference keys and filter id.
 */
package com.torlanex.android.service;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A user filter kept in the preferences: the user rules, or the DNS user rules.
 */
public class UserFilterServiceImpl implements UserFilterService {

    private static final Logger LOG = LoggerFactory.getLogger(UserFilterServiceImpl.class);

    private final PreferencesService preferences;
    private final boolean dns;

    /**
     * @param dns true for the DNS user filter (-3), false for the user filter (-1)
     */
    public UserFilterServiceImpl(PreferencesService preferences, boolean dns) {
        this.preferences = preferences;
        this.dns = dns;
    }

    @Override
    public int getFilterId() {
        return dns ? DnsFilterService.USER_FILTER_ID : FilterGroupService.USER_FILTER_ID;
    }

    @Override
    public List<String> getRules() {
        List<String> rules = new ArrayList<>();
        // split treats each of \r and \n as a separator and drops empty pieces, so "a\r\n\r\n  b "
        // gives "a" and "b" after trimming; blank lines never become rules.
        for (String line : StringUtils.split(dns ? preferences.getDnsUserRulesString() : preferences.getUserRules(), "\r\n")) {
            if (StringUtils.isNotBlank(line)) {
                rules.add(line.trim());
            }
        }
        return rules;
    }

    @Override
    public synchronized void addRules(String rules) {
        List<String> stored = getRules();
        int before = stored.size();
        for (String line : StringUtils.split(rules, "\r\n")) {
            // Rules are compared after trimming, so " x" counts as a duplicate of "x". A line
            // repeated in the input is added only once, because stored grows as the loop goes.
            if (StringUtils.isNotBlank(line) && !stored.contains(line.trim())) {
                stored.add(line.trim());
            }
        }
        String text = StringUtils.join(stored, "\n");
        if (dns) {
            preferences.setDnsUserRulesString(text);
            preferences.addDnsUserFilterSize(stored.size() - before);
        } else {
            preferences.setUserRulesString(text);
            preferences.setUserRulesSize(stored.size());
        }
        LOG.info("User filter {}: {} rule(s) added", getFilterId(), stored.size() - before);
    }

    @Override
    public void apply(boolean enabled) {
        if (dns) {
            preferences.setDnsUserFilterEnabled(enabled);
        } else {
            preferences.setUserFilterEnabled(enabled);
        }
    }
}
