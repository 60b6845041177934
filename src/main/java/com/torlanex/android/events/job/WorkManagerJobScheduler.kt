/*
 * Schedules the library's jobs on WorkManager. The constructor gets a WorkManager instance.
 * scheduleJobs asks JobFactory for each ID's job and enqueues its request only if no work with
 * that ID's tag already exists. If the instance could not be obtained, workManager stays null and
 * every WorkManager call is skipped. WorkManager errors are logged, not thrown.
 */
package com.torlanex.android.events.job

import androidx.work.WorkManager
import com.torlanex.android.events.EventsApplication
import com.torlanex.android.events.EventsTracker
import org.slf4j.LoggerFactory
import java.util.UUID

internal class WorkManagerJobScheduler : JobScheduler {
    companion object {
        private val logger = LoggerFactory.getLogger(WorkManagerJobScheduler::class.java)!!
    }

    private var workManager: WorkManager?

    init {
        val application = EventsApplication.application

        // If getInstance throws, the error is logged and the field becomes null rather than
        // failing construction.
        workManager = try {
            if (application != null) {
                WorkManager.getInstance(application)
            } else {
                WorkManager.getInstance()
            }.also {
                logger.info("Work manager for events successfully initialized")
            }
        } catch (ex: Exception) {
            logger.error(
                "Work manager cannot be created because the application doesn't use EventsApplication as super class",
                ex
            )

            null
        }
    }

    private fun isJobPending(id: Id): Boolean {
        return try {
            // This blocks on the future for all work with the tag in any state, including finished
            // work until it is pruned. A null manager or null list counts as no work, so the
            // method returns false.
            val noWork = workManager
                ?.getWorkInfosByTag(id.tag)
                ?.get()
                ?.isEmpty() != false

            !noWork
        } catch (ex: Exception) {
            logger.warn("Error while checking whether job is pending or not", ex)

            false
        }
    }

    override fun cancelJob(uuid: UUID) {
        try {
            workManager?.let {
                it.cancelWorkById(uuid)
                // Pruning drops finished records, cancelled ones included, so this job's tag stops
                // counting as pending in isJobPending.
                it.pruneWork()
            }
        } catch (throwable: Throwable) {
            logger.error("Error while enqueing job. ", throwable)
        }
    }

    override fun scheduleJobs(vararg ids: Id) {
        val tag = EventsTracker.tag

        ids.forEach {
            val job = JobFactory.createJob(it)

            when {
                job == null                          -> {
                    logger.warn("Job {} doesn't exist.", it)
                }
                // UNKNOWN is never enqueued, and an ID whose tag already has work is skipped.
                // Repeated calls therefore don't stack duplicate periodic requests.
                it != Id.UNKNOWN && !isJobPending(it) -> {
                    logger.info("Scheduling job for ID {}...", it.tag)

                    try {
                        // The request also carries EventsTracker.tag as well as the job's own ID
                        // tag.
                        workManager?.enqueue(
                            job.buildWorkRequest()
                                .addTag(tag)
                                .build()
                        )
                    } catch (throwable: Throwable) {
                        logger.error("Error while enqueing job. ", throwable)
                    }
                }
            }
        }
    }
}
