/*
 * Holds one content filter's metadata, group, enabled and trusted state, update time, localized
 * texts and tags. Lombok's @Data generates accessors, equals, hashCode and toString over every
 * field.
 */
package com.torlanex.android.model.filters;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A content filter list and its state.
 */
@Data
public class Filter {
    private int filterId;
    private String name;
    private String description;
    private String version;
    private int displayOrder;
    private FilterGroup group;
    private boolean enabled;
    private boolean trusted;
    private Date timeUpdated;
    private String subscriptionUrl;
    private String homePage;
    private Map<String, FilterLocalization> localizations;
    private List<FilterTag> tags;
}
