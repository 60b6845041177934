package com.torlanex.android.model.settings.dto

import com.torlanex.android.model.settings.dto.converter.DnsServerHelper

/**
 * Class for upgrade the DNS servers in the settings.
 */
object DnsServersUpgrader {
    /**
     * Upgrade method
     *
     * @param settings settings
     */
    fun upgrade(settings: Settings?) {
        if (settings == null) {
            return
        }

        // Duplicate IDs are reindexed only for scheme versions 70 and 71.
        if (settings.schemeVersion in 70..71) {
            if (settings.dnsServersList != null && settings.dnsServersList!!.isNotEmpty()) {
                // Fewer distinct IDs than entries means duplicates: IDs [1, 1, 2] give 2 versus 3.
                val sizeFromUniqueIds: Int? = settings.dnsServersList?.distinctBy { it.id }?.size
                if (sizeFromUniqueIds != settings.dnsServersList?.size) {
                    // There are at least two servers with the same ID. Reindex the list.
                    settings.dnsServersList?.let {
                        val reindexed = DnsServerHelper.reindexServers(it, settings.dnsServer)

                        settings.dnsServersList = reindexed.first
                        settings.dnsServer = reindexed.second
                    }
                }
            }
        }

        // This also runs after reindexing for 70–71, replacing the list with normalized copies
        // that keep the new IDs.
        if (settings.schemeVersion < 75) {
            settings.dnsServer = DnsServerHelper.normalizeUpstreams(settings.dnsServer)
            settings.dnsServersList = settings.dnsServersList?.mapNotNull { DnsServerHelper.normalizeUpstreams(it) }
        }
    }

}
