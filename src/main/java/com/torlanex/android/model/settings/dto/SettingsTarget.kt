package com.torlanex.android.model.settings.dto

import com.torlanex.android.model.settings.dto.filters.SettingsFiltersConfiguration

/**
 * A settings form that holds the filters configuration.
 */
interface SettingsTarget {
    var settingsFiltersConfiguration: SettingsFiltersConfiguration?
}
