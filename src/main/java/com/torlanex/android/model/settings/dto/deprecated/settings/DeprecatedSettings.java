package com.torlanex.android.model.settings.dto.deprecated.settings;

import com.torlanex.android.model.settings.dto.SettingsBase;
import com.torlanex.android.model.settings.dto.deprecated.dnsinfo.DnsInfo;
import com.torlanex.android.model.settings.dto.filters.SettingsFiltersConfiguration;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the settings backups of scheme versions 61 to 69 hold beside the base settings: the
 * selected DNS server and the custom ones in their {@link DnsInfo} form, and the filters
 * configuration.
 */
@Getter
@Setter
public abstract class DeprecatedSettings extends SettingsBase {
    private DnsInfo dnsServer;
    private List<DnsInfo> dnsServersList;
    private SettingsFiltersConfiguration settingsFiltersConfiguration;
}
