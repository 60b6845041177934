package com.torlanex.android.events.job

import androidx.work.WorkRequest

/**
 * A job of the events library: its work and the WorkManager request that runs it.
 */
internal interface Job {
    /** Whether the job may run. */
    val enabled: Boolean

    /**
     * Does the work; false asks for a retry.
     */
    fun runJob(): Boolean

    /**
     * The unbuilt request for the job, so callers can add tags.
     */
    fun buildWorkRequest(): WorkRequest.Builder<out WorkRequest.Builder<*, *>, out WorkRequest>
}
