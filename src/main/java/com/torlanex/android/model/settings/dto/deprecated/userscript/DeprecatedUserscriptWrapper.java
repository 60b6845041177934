package com.torlanex.android.model.settings.dto.deprecated.userscript;

import java.util.Map;

import lombok.Data;

/**
 * A userscript as backups before scheme version 63 hold it: its header meta as a JSON object
 * rather than as the meta JSON text.
 */
@Data
public class DeprecatedUserscriptWrapper {
    private String url;
    private String source;
    private Map<String, Object> meta;
    private boolean enabled;
}
