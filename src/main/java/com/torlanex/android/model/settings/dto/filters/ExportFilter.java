package com.torlanex.android.model.settings.dto.filters;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A DNS filter in a settings backup: id, state, name and where it is downloaded from.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportFilter {
    private int filterId;
    private boolean enabled;
    private String name;
    private String subscriptionUrl;
}
