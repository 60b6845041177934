package com.torlanex.android.service;

import android.content.Context;

import com.torlanex.android.R;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The content filters and their groups over the stored filter list and enabled groups. Every
 * change is applied to the running protection.
 */
public class FilterGroupService {

    private static final Logger LOG = LoggerFactory.getLogger(FilterGroupService.class);

    /** Id of the user filter. */
    public static final int USER_FILTER_ID = -1;

    private final Context context;
    private final PreferencesService preferences;
    private final ProtectionService protectionService;

    public FilterGroupService(Context context, PreferencesService preferences, ProtectionService protectionService) {
        this.context = context;
        this.preferences = preferences;
        this.protectionService = protectionService;
    }

    /**
     * @return the stored filter with this id, or null when there is none
     */
    public Filter getFilterById(int filterId) {
        for (Filter filter : preferences.getFilters()) {
            if (filter.getFilterId() == filterId) {
                return filter;
            }
        }
        return null;
    }

    /**
     * @return the stored filters of the group
     */
    public List<Filter> getFilters(FilterGroup group) {
        List<Filter> filters = new ArrayList<>();
        for (Filter filter : preferences.getFilters()) {
            if (filter.getGroup() == group) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * Switches a filter on or off, in the stored list and in the given object.
     */
    public void setFilterEnabled(Filter filter, boolean enabled) {
        List<Filter> filters = preferences.getFilters();
        for (Filter stored : filters) {
            if (stored.getFilterId() == filter.getFilterId()) {
                stored.setEnabled(enabled);
            }
        }
        filter.setEnabled(enabled);
        preferences.setFilters(filters);
        LOG.info("Filter {} switched {}", filter.getFilterId(), enabled ? "on" : "off");
        protectionService.applySettings();
    }

    /**
     * Switches a filter group on or off.
     */
    public void setGroupEnabled(FilterGroup group, boolean enabled) {
        Set<FilterGroup> groups = preferences.getEnabledFilterGroups();
        if (enabled ? groups.add(group) : groups.remove(group)) {
            preferences.setEnabledFilterGroups(groups);
            LOG.info("Filter group {} switched {}", group, enabled ? "on" : "off");
            protectionService.applySettings();
        }
    }

    /**
     * @return the stored filters
     */
    public List<Filter> getFilters() {
        return preferences.getFilters();
    }

    /**
     * @return the name of the filter (or of the user filter) with this id; null if unknown
     */
    public String getFilterName(int filterId) {
        if (filterId == USER_FILTER_ID) {
            return context.getString(R.string.user_filter_name);
        }
        Filter filter = getFilterById(filterId);
        return filter == null ? null : filter.getName();
    }

    /**
     * Removes a rule from the user filter; the other user rules stay.
     */
    public synchronized void removeUserRule(String ruleText) {
        List<String> lines = new ArrayList<>(Arrays.asList(StringUtils.split(preferences.getUserRules(), "\r\n")));
        if (lines.removeIf(line -> line.trim().equals(StringUtils.trim(ruleText)))) {
            preferences.setUserRulesString(StringUtils.join(lines, "\n"));
            preferences.setUserRulesSize(lines.size());
            LOG.info("User rule removed: {}", ruleText);
        }
    }
}
