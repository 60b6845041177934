/*
 * Migrates string preferences between scheme versions. It walks every version after the user's
 * current one up to 81 and applies a step when the loop reaches 65 or 75. Changes are written in
 * place into the settings' string preferences map.
 */
package com.torlanex.android.model.settings.dto

import com.torlanex.android.UpgradeHelper
import org.slf4j.LoggerFactory

/**
 * Class for upgrade some string values in the settings.
 */
object PreferencesUpgrader {
    private val LOG = LoggerFactory.getLogger(PreferencesUpgrader::class.java)

    /**
     * Upgrade method
     *
     * @param settingBase      setting base
     * @param currentVersion   current user's scheme version
     */
    fun upgrade(settingBase: SettingsBase?, currentVersion: Int) {
        if (settingBase == null) {
            return
        }

        // If currentVersion is 81 or higher, the range is empty and nothing changes; for example,
        // 70 runs 71..81, so only the version 75 step applies.
        for (version in currentVersion+1..81) {
            // Get rid of the useless "domains" part in pref.https.ignored.errors
            if (version == 65) {
                val ignoredErrors = settingBase.stringPreferences?.get("pref.https.ignored.errors")

                if (ignoredErrors != null) {
                    LOG.info("Scheme version V64 –> V65 upgrade: get rid of useless part in pref.https.ignored.errors")
                    // Removes the text between the first "{" and the first "\"domains\"" wherever
                    // that text occurs.
                    settingBase.stringPreferences?.set("pref.https.ignored.errors", ignoredErrors.replace(ignoredErrors.substringAfter("{", "").substringBefore("\"domains\"", ""), ""))
                }
            }

            if (version == 75) {
                upgradeDnsAddresses(settingBase, "pref.dns.fallback")
                upgradeDnsAddresses(settingBase, "pref.dns.bootstrap")
            }
        }
    }

    private fun upgradeDnsAddresses(settingsBase: SettingsBase, key: String) {
        var addressesString = settingsBase.stringPreferences?.get(key)
                ?: return

        val preferences = settingsBase.stringPreferences ?: return

        for ((oldAddress, newAddress) in UpgradeHelper.ADGUARD_DNS_SERVERS_UPGRADE) {
            // Case-sensitive substring replacement, applied per map entry in turn, so a later
            // entry also sees earlier replacements.
            addressesString = addressesString.replace(oldAddress, newAddress, false)
        }
        preferences[key] = addressesString
    }
}
