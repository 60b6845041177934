package com.torlanex.android.model.filters;

import lombok.Data;

/**
 * Localized name and description of a filter or a filter tag.
 */
@Data
public class FilterLocalization {
    private String name;
    private String description;
}
