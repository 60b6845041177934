package com.torlanex.android.service.job;

import com.torlanex.android.model.enums.Id;
import com.torlanex.android.service.UserscriptManager;
import com.torlanex.commons.concurrent.ThreadManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@link JobService} on one scheduled thread. A started job first runs one interval after it was
 * started, then once every interval (a day).
 */
public class JobServiceImpl implements JobService {

    private static final Logger LOG = LoggerFactory.getLogger(JobServiceImpl.class);

    private static final long INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(24);

    private final UserscriptManager userscriptManager;
    private final Map<Id, ScheduledFuture<?>> running = new EnumMap<>(Id.class);
    private ScheduledExecutorService executor;

    public JobServiceImpl(UserscriptManager userscriptManager) {
        this.userscriptManager = userscriptManager;
    }

    @Override
    public synchronized void startJobs(Id... ids) {
        for (Id id : ids) {
            if (running.containsKey(id)) {
                continue;
            }
            if (executor == null) {
                executor = ThreadManager.newScheduledExecutor("jobs");
            }
            LOG.info("Starting job {}", id);
            running.put(id, executor.scheduleWithFixedDelay(() -> run(id), INTERVAL_MILLIS, INTERVAL_MILLIS, TimeUnit.MILLISECONDS));
        }
    }

    @Override
    public synchronized void stopJob(Id id) {
        ScheduledFuture<?> job = running.remove(id);
        if (job != null) {
            LOG.info("Stopping job {}", id);
            job.cancel(false);
        }
    }

    /**
     * One run of a job; a failure is logged and the job runs again at its next time.
     */
    private void run(Id id) {
        try {
            // Nothing is fetched for a module that is off or without premium.
            if (id == Id.USERSCRIPTS && userscriptManager.isEnabled()) {
                LOG.info("Userscripts job: {} updated", userscriptManager.updateUserscripts());
            }
        } catch (RuntimeException e) {
            LOG.warn("Job {} failed", id, e);
        }
    }
}
