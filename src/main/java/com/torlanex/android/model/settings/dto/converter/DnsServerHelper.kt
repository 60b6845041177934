package com.torlanex.android.model.settings.dto.converter

import android.util.Pair
import com.torlanex.android.UpgradeHelper
import com.torlanex.android.model.dns.DnsServer

object DnsServerHelper {

    /**
     * Returns the same list but with **unique** IDs, also updates the ID of the default DNS.
     */
    fun reindexServers(
        dnsList: List<DnsServer>,
        defaultDns: DnsServer?
    ): Pair<List<DnsServer>, DnsServer?> {
        val reindexedDnsList = mutableListOf<DnsServer>()
        for (dnsServer in dnsList) {
            // Compared before the ID is reassigned.
            val isDefault = dnsServer == defaultDns
            // Each new ID avoids those already in the rebuilt list, so IDs end up unique. The
            // servers themselves are modified in place.
            dnsServer.id = DnsServer.getNextAvailableCustomId(reindexedDnsList)
            if (isDefault && defaultDns != null) {
                defaultDns.id = dnsServer.id
            }

            reindexedDnsList.add(dnsServer)
        }

        return Pair(reindexedDnsList, defaultDns)
    }

    /**
     * Creates a copy of the [DnsServer] with the upstreams upgraded by [UpgradeHelper.ADGUARD_DNS_SERVERS_UPGRADE]
     */
    fun normalizeUpstreams(dnsServer: DnsServer?): DnsServer? {
        if (dnsServer == null) {
            return null
        }

        // An upstream is replaced only when it equals a key exactly. Otherwise it is kept, and
        // null upstreams stay null.
        val upstreams : List<String>? = dnsServer.upstreams?.map { UpgradeHelper.ADGUARD_DNS_SERVERS_UPGRADE[it] ?: it }

        val newDnsServer = DnsServer(
            upstreams,
            dnsServer.name,
            dnsServer.id,
            dnsServer.providerId,
            dnsServer.type
        )

        // Features are set here because the constructor does not take them.
        newDnsServer.features = dnsServer.features

        return newDnsServer
    }

}
