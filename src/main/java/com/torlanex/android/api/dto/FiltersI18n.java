package com.torlanex.android.api.dto;

import com.torlanex.android.model.filters.FilterLocalization;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Translations of the preset filters metadata: by filter id (or tag id), by language code.
 */
@Data
public class FiltersI18n {
    private Map<Integer, Map<String, FilterLocalization>> filters = new HashMap<>();
    private Map<Integer, Map<String, FilterLocalization>> tags = new HashMap<>();
}
