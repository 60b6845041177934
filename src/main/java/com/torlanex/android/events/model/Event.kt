package com.torlanex.android.events.model

import org.json.JSONObject

/**
 * One analytics event: what was used ([category]), how ([action]) and an optional [label], at
 * [time] (milliseconds since the epoch). Stored and bundled by its JSON form, where category and
 * action are their labels.
 */
class Event private constructor(
    val category: Category,
    val action: Action,
    val label: String?,
    val time: Long
) : EventMarker {

    companion object {
        /**
         * Creates an event happening now.
         */
        @JvmStatic
        @JvmOverloads
        fun create(category: Category, action: Action, label: String? = null): Event {
            return Event(category, action, label, System.currentTimeMillis())
        }
    }

    /**
     * The JSON form of this event.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("category", category.toString())
            .put("action", action.toString())
            .put("time", time)
        label?.let { json.put("label", it) }
        return json
    }

    override fun toString(): String = "$category/$action" + (label?.let { "/$it" } ?: "")
}
