package com.torlanex.android.model.settings.dto

import com.torlanex.android.filtering.api.FilteringConfiguration
import com.torlanex.android.filtering.filter.AppRules

/**
 * What every settings backup form holds: its scheme version, the preferences by value type
 * (keys of [com.torlanex.android.model.settings.SettingKeys]), the outbound proxies and the per-app
 * rules. Bound to JSON by field name.
 */
open class SettingsBase {
    var schemeVersion: Int = 0
    var booleanPreferences: MutableMap<String, Boolean>? = null
    var stringPreferences: MutableMap<String, String>? = null
    var intPreferences: MutableMap<String, Int>? = null
    var longPreferences: MutableMap<String, Long>? = null
    var stringSetPreferences: MutableMap<String, Set<String>>? = null
    var outboundProxies: List<FilteringConfiguration>? = null
    var appRulesSettings: List<AppRules>? = null
}
