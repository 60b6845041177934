package com.torlanex.android.api.dto;

import lombok.Data;

/**
 * A filter tag in the filters metadata: its id and keyword ("purpose:ads", "lang:de", ...).
 */
@Data
public class FilterTagMeta {
    private int tagId;
    private String keyword;
}
