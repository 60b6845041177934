package com.torlanex.android.api.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * A preset content filter in the filters metadata.
 */
@Data
public class FilterMeta {
    private int filterId;
    private int displayNumber;
    private String name;
    private String description;
    private String version;
    /** The code of its {@link com.torlanex.android.model.filters.FilterGroup}. */
    private int groupId;
    private Date timeUpdated;
    private String subscriptionUrl;
    private String homepage;
    /** Ids of its {@link FilterTagMeta tags}. */
    private List<Integer> tags;
}
