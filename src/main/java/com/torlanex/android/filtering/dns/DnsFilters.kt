/*
 * Holds DNS filter file paths keyed by integer ID. Two instances are equal only when they map the
 * same IDs to the same paths and every file has the same modification time, so editing a file
 * makes otherwise identical filters unequal.
 */
package com.torlanex.android.filtering.dns

import java.io.File

class DnsFilters constructor(
    val dnsFilters: Map<Int, String>
) {

    companion object {
        fun isEmpty(filters: DnsFilters?): Boolean {
            // Returns true for null as well as for an empty map.
            return filters?.dnsFilters.isNullOrEmpty()
        }
    }

    private fun getFileTimestamps(): Map<Int, Long> {
        return dnsFilters.mapValues {
            val file = File(it.value)
            if (file.exists()) {
                file.lastModified()
            } else {
                // A missing file counts as time 0, so two missing files compare as equal.
                0L
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DnsFilters

        // Maps compare their key-value pairs, whatever their order
        return dnsFilters == other.dnsFilters
                && getFileTimestamps() == other.getFileTimestamps()
    }

    override fun hashCode(): Int {
        var result = dnsFilters.keys.hashCode()
        result = 31 * result + dnsFilters.hashCode()
        result = 31 * result + getFileTimestamps().hashCode()
        return result
    }

}
