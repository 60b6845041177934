package com.torlanex.android.model.settings.dto.deprecated.settings;

import com.torlanex.android.model.settings.dto.deprecated.userscript.DeprecatedUserscriptWrapper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings backup of scheme versions 61 and 62: userscripts in their old form.
 */
@Getter
@Setter
public class SettingsV61V62 extends DeprecatedSettings {
    private List<DeprecatedUserscriptWrapper> userscripts;
}
