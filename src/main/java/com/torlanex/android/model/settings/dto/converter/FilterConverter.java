package com.torlanex.android.model.settings.dto.converter;

import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.model.settings.dto.filters.ExportCustomFilter;
import com.torlanex.android.model.settings.dto.filters.ExportFilter;

import java.util.Date;

/**
 * Conversion utility for importing and exporting {@link DnsFilter} objects.
 */
public final class FilterConverter {

    /**
     * Creates {@link DnsFilter} object from DTO {@link ExportFilter} object.
     *
     * @param source Source DTO object.
     * @return Instance of {@link DnsFilter}.
     */
    public static DnsFilter fromExportFilter(ExportFilter source) {

        // The update time is the moment of import, not a value from the DTO.
        return new DnsFilter(source.getFilterId(), 0, source.isEnabled(), source.getName(), source.getSubscriptionUrl(), new Date());
    }

    /**
     * Converts given {@link ExportCustomFilter} object to {@link Filter} properties.
     *
     * @param exportCustomFilter Source {@link ExportCustomFilter} object.
     * @return Instance of {@link Filter}.
     */
    public static Filter fromExportCustomFilter(ExportCustomFilter exportCustomFilter) {

        Filter filter = new Filter();
        filter.setFilterId(exportCustomFilter.getFilterId());
        filter.setEnabled(exportCustomFilter.isEnabled());
        filter.setTrusted(exportCustomFilter.isTrusted());
        filter.setDescription(exportCustomFilter.getDescription());
        filter.setHomePage(exportCustomFilter.getHomePage());
        filter.setSubscriptionUrl(exportCustomFilter.getSubscriptionUrl());
        filter.setName(exportCustomFilter.getName());
        filter.setVersion(exportCustomFilter.getVersion());
        filter.setTimeUpdated(exportCustomFilter.getTimeUpdated());
        // The group is always CUSTOM, whatever the source was.
        filter.setGroup(FilterGroup.CUSTOM);

        return filter;
    }

    /**
     * The arguments are in constructor order. A round trip through fromExportCustomFilter restores
     * every field; the group comes back as CUSTOM.
     */
    public static ExportCustomFilter toExportCustomFilter(Filter filter) {

        return new ExportCustomFilter(filter.getFilterId(), filter.isEnabled(), filter.getName(), filter.getSubscriptionUrl(),
                filter.isTrusted(), filter.getDescription(), filter.getHomePage(),
                filter.getVersion(), filter.getTimeUpdated());
    }

    /**
     * Only id, enabled state, name and subscription URL are exported; fromExportFilter fills in
     * the rest on import.
     */
    public static ExportFilter toExportFilter(DnsFilter customFilter) {

        return new ExportFilter(customFilter.getFilterId(), customFilter.isEnabled(), customFilter.getName(), customFilter.getSubscriptionUrl());
    }

}
