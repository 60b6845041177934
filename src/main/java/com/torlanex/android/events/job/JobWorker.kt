package com.torlanex.android.events.job

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.slf4j.LoggerFactory

/**
 * The WorkManager worker of the events jobs: finds the job by the request's tags and runs it.
 */
internal class JobWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    companion object {
        private val logger = LoggerFactory.getLogger(JobWorker::class.java)!!
    }

    override fun doWork(): Result {
        val id = Id.fromTags(tags)
        val job = JobFactory.createJob(id)
        if (job == null) {
            logger.warn("No job for tags {}", tags)
            return Result.failure()
        }
        if (!job.enabled) {
            return Result.success()
        }

        logger.info("Running job {}", id)
        return if (job.runJob()) Result.success() else Result.retry()
    }
}
