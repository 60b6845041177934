/*
 * Wraps the platform's default thread factory so that each thread it creates carries a fixed name
 * prefix and an uncaught-exception handler that forwards to the JVM-wide default handler, or logs
 * the error when none is set.
 */
package com.torlanex.commons.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NamedThreadFactory
        implements ThreadFactory {

    private static final Logger LOG = LoggerFactory.getLogger(NamedThreadFactory.class);

    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final Thread.UncaughtExceptionHandler exceptionHandler = new UncaughtHandler();
    private String namePrefix;

    NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {

        Thread th = this.delegate.newThread(r);
        th.setUncaughtExceptionHandler(this.exceptionHandler);
        // Example: prefix "threadmanager-cached" and default name "pool-1-thread-3" give
        // "threadmanager-cached-pool-1-thread-3".
        th.setName(this.namePrefix + "-" + th.getName());
        return th;
    }

    final class UncaughtHandler
            implements Thread.UncaughtExceptionHandler {

        @Override
        public final void uncaughtException(Thread t, Throwable ex) {

            // A handler set on the thread overrides the global one, so it delegates explicitly to
            // keep global handling in effect.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler != null) {
                handler.uncaughtException(t, ex);
            } else {
                LOG.error("Uncaught exception in an executor thread {}\n", t.getName(), ex);
            }
        }
    }
}
