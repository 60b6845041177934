package com.torlanex.android.model.settings.dto

import com.torlanex.android.filtering.api.Userscript
import com.torlanex.android.model.dns.DnsServer
import com.torlanex.android.model.settings.dto.filters.SettingsFiltersConfiguration

/**
 * The settings backup in its current form (scheme versions 70 to 81): the base settings, the
 * selected DNS server and the custom ones, the filters configuration and the userscripts.
 */
class Settings : SettingsBase(), SettingsTarget {
    var dnsServer: DnsServer? = null
    var dnsServersList: List<DnsServer>? = null
    override var settingsFiltersConfiguration: SettingsFiltersConfiguration? = null
    var userscripts: List<Userscript>? = null
}
