/*
 * Chains onto an earlier uncaught-exception handler: each exception is logged here first, then
 * forwarded, so the earlier handler's behaviour is kept.
 */
package com.torlanex.android.utils;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs an uncaught exception before the previous handler ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging comes first because the forwarded call may not return.
        LOG.error("Uncaught exception in thread {} of {}", thread.getName(), context.getPackageName(), throwable);
        // With no earlier handler, the log entry is the only action.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
