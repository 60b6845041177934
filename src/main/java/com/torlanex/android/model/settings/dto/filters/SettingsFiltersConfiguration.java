package com.torlanex.android.model.settings.dto.filters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * The filters part of a settings backup: the state of each built-in content filter by id, the
 * custom content filters, the DNS filters and the names of the enabled filter groups.
 */
@Data
public class SettingsFiltersConfiguration {
    private Map<Integer, Boolean> filters = new LinkedHashMap<>();
    private List<ExportCustomFilter> customFilters = new ArrayList<>();
    private List<ExportFilter> dnsFilters = new ArrayList<>();
    private Set<String> enabledGroups;

    /**
     * Sets the state of a built-in filter.
     */
    public void addFilter(int filterId, boolean enabled) {
        filters.put(filterId, enabled);
    }

    public void addCustomFilter(ExportCustomFilter filter) {
        customFilters.add(filter);
    }

    public void addDnsFilter(ExportFilter filter) {
        dnsFilters.add(filter);
    }
}
