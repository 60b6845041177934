package com.torlanex.android.events.preferences

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.LoggerFactory

internal class EventsPreferences(private val context: Context, private val preferences: SharedPreferences) {
    private val versionKey = "version"
    /**
     * Current layout version, paired with the "version" key above.
     */
    private val versionCode = 1

    companion object {
        private val logger = LoggerFactory.getLogger(EventsPreferences::class.java)!!
    }
}
