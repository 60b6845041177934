package com.torlanex.android.events.preferences

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

internal class EventsPreferences(private val context: Context, private val preferences: SharedPreferences) {
    private val versionKey = "version"
    /**
     * Current layout version, paired with the "version" key above.
     */
    private val versionCode = 1

    private val pendingEventsKey = "pending_events"

    companion object {
        private val logger = LoggerFactory.getLogger(EventsPreferences::class.java)!!

        private const val preferencesName = "torlanex_events"

        /** Guards the read-and-write of the pending list across instances. */
        private val lock = Any()

        /**
         * Preferences of the events library in the context's own preferences file.
         */
        fun create(context: Context): EventsPreferences {
            return EventsPreferences(context, context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE))
        }
    }

    init {
        // Events stored in another layout cannot be read: they are dropped.
        if (preferences.getInt(versionKey, versionCode) != versionCode) {
            logger.info("Dropping events stored in layout version {}", preferences.getInt(versionKey, 0))
            preferences.edit().remove(pendingEventsKey).apply()
        }
        preferences.edit().putInt(versionKey, versionCode).apply()
    }

    /**
     * Adds events (in their JSON form) to the pending ones.
     */
    fun addPendingEvents(events: List<JSONObject>) {
        if (events.isEmpty()) {
            return
        }
        synchronized(lock) {
            val pending = readPending()
            events.forEach { pending.put(it) }
            preferences.edit().putString(pendingEventsKey, pending.toString()).apply()
        }
    }

    /**
     * Removes and returns all pending events.
     */
    fun takePendingEvents(): List<JSONObject> {
        synchronized(lock) {
            val pending = readPending()
            preferences.edit().remove(pendingEventsKey).apply()
            return (0 until pending.length()).mapNotNull { pending.optJSONObject(it) }
        }
    }

    private fun readPending(): JSONArray {
        val stored = preferences.getString(pendingEventsKey, null) ?: return JSONArray()
        return try {
            JSONArray(stored)
        } catch (e: JSONException) {
            logger.warn("Stored events cannot be read, dropping them", e)
            JSONArray()
        }
    }
}
