package com.torlanex.android.model.enums;

/**
 * The app's background jobs, started and stopped through
 * {@link com.torlanex.android.service.job.JobService}.
 */
public enum Id {
    /** Installs newer versions of the userscripts. */
    USERSCRIPTS
}
