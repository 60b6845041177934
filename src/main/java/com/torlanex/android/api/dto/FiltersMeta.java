package com.torlanex.android.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The preset content filters metadata: filters and filter tags.
 */
@Data
public class FiltersMeta {
    private List<FilterMeta> filters = new ArrayList<>();
    private List<FilterTagMeta> tags = new ArrayList<>();
}
