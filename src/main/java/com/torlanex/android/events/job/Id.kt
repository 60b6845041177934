package com.torlanex.android.events.job

/**
 * IDs of the jobs of the events library; [tag] marks the job's WorkManager requests.
 */
internal enum class Id(val tag: String) {
    /** Packs the pending events into a bundle. */
    BUNDLE_RESEND("bundle_resend"),

    /** A tag that names no job. */
    UNKNOWN("unknown");

    companion object {
        /**
         * The ID whose tag is among the given tags, or [UNKNOWN].
         */
        fun fromTags(tags: Collection<String>): Id {
            return values().firstOrNull { it != UNKNOWN && tags.contains(it.tag) } ?: UNKNOWN
        }
    }
}
