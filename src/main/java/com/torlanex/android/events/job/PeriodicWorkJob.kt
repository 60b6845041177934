/*
 * Wraps a runner that returns a Boolean as a periodic job. runJob calls the runner directly.
 * buildWorkRequest describes a WorkManager periodic request for JobWorker that repeats every
 * intervalMillis, runs only on a connected network and is tagged with the job ID's tag.
 */
package com.torlanex.android.events.job

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkRequest
import java.util.concurrent.TimeUnit

/**
 * Runs job on specific runner with intervals and fallback to linear delay.
 */
internal class PeriodicWorkJob(
    private val jobId: Id,
    private val runner: () -> Boolean,
    private val intervalMillis: Long
) : Job {
    override val enabled = true

    companion object {
        /**
         * This is 1800 seconds. Under a LINEAR policy each retry waits this long times the attempt
         * count: 30, then 60, then 90 minutes.
         */
        private val backoffSeconds = TimeUnit.MINUTES.toSeconds(30)
    }

    override fun runJob(): Boolean {
        return runner.invoke()
    }

    override fun buildWorkRequest(): WorkRequest.Builder<out WorkRequest.Builder<*, *>, out WorkRequest> {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)

        // Using the minimum flex window puts each run near the end of its interval.
        return PeriodicWorkRequest.Builder(
            JobWorker::class.java,
            intervalMillis, TimeUnit.MILLISECONDS,
            PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS
        )
            .setConstraints(constraints.build())
            .setBackoffCriteria(BackoffPolicy.LINEAR, backoffSeconds, TimeUnit.SECONDS)
            .addTag(jobId.tag)
    }
}
