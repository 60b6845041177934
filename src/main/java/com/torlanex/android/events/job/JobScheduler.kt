package com.torlanex.android.events.job

import java.util.UUID

/**
 * Schedules and cancels the jobs of the events library.
 */
internal interface JobScheduler {
    /**
     * Cancels the work request with this ID.
     */
    fun cancelJob(uuid: UUID)

    /**
     * Schedules the jobs of these IDs unless they are pending already.
     */
    fun scheduleJobs(vararg ids: Id)
}
