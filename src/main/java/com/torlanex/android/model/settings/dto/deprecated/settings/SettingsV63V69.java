package com.torlanex.android.model.settings.dto.deprecated.settings;

import com.torlanex.android.filtering.api.Userscript;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings backup of scheme versions 63 to 69: userscripts already in their current form.
 */
@Getter
@Setter
public class SettingsV63V69 extends DeprecatedSettings {
    private List<Userscript> userscripts;
}
