package com.torlanex.android.model.settings.dto.filters;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom content filter in a settings backup, with everything needed to add it again.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExportCustomFilter {
    private int filterId;
    private boolean enabled;
    private String name;
    private String subscriptionUrl;
    private boolean trusted;
    private String description;
    private String homePage;
    private String version;
    private Date timeUpdated;
}
