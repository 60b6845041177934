package com.torlanex.android.model.filters;

import java.util.Map;

import lombok.Data;

/**
 * Tag of a filter, with its localizations by language.
 */
@Data
public class FilterTag {
    private int tagId;
    private String keyword;
    private Map<String, FilterLocalization> localizations;
}
