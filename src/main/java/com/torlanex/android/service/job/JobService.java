package com.torlanex.android.service.job;

import com.torlanex.android.model.enums.Id;

/**
 * Runs the app's background jobs periodically while they are started.
 */
public interface JobService {

    /**
     * Starts the jobs that are not running yet.
     */
    void startJobs(Id... ids);

    void stopJob(Id id);
}
