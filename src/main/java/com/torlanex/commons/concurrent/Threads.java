/*
 * Static helpers for thread diagnostics and timing: a text dump of every live thread's stack,
 * sleeping and waiting that log instead of throwing, stopping a thread by joining and then
 * interrupting, and a one-shot scheduler that drops duplicates. scheduleUnique and runAndRelease
 * share runningKeys: a key is added when its task is scheduled and removed after it runs, so
 * requests with that key are ignored in between.
 */
package com.torlanex.commons.concurrent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Threads {

    private static final Logger LOG = LoggerFactory.getLogger(Threads.class);
    /**
     * A concurrent sorted set, but the compound check-then-add is still guarded by synchronizing
     * on it.
     */
    private static final Set<String> runningKeys = new ConcurrentSkipListSet<>();

    public static String dumpThreadStates() {

        try {
            Map<Thread, StackTraceElement[]> states = Thread.getAllStackTraces();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Thread, StackTraceElement[]> entry : states.entrySet()) {
                sb.append("Thread:\t").append(entry.getKey().getId()).append("\t").append(entry.getKey().getName()).append("\t").append(entry.getKey().getState()).append("\r\n");
                if (entry.getValue() != null && entry.getValue().length != 0) {
                    for (StackTraceElement element : entry.getValue()) {
                        // Each frame is prefixed with its line number, which is negative when
                        // unavailable.
                        sb.append(element.getLineNumber()).append(" ").append(element.toString()).append("\r\n");
                    }
                } else {
                    sb.append("Stack trace is empty\r\n");
                }
                sb.append("\r\n");
            }
            return sb.toString();
        } catch (Exception ex) {
            LOG.warn("Cannot get thread states:\r\n", ex);
            // Returns null rather than a partial dump when reading stacks fails.
            return null;
        }
    }

    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                // Keeps the stop request for the caller
                Thread.currentThread().interrupt();
            }
            LOG.error("Error while sleeping\n", ex);
        }
    }

    private static void runAndRelease(Runnable r, String key) {
        try {
            r.run();
        } finally {
            // Releasing after the run means repeats with the same key are ignored until the task
            // has finished, or has failed.
            synchronized (runningKeys) {
                runningKeys.remove(key);
            }
        }
    }

    public static void scheduleUnique(String uniqueKey, long interval, TimeUnit unit, Runnable r) {

        // Check and add happen under one lock so two concurrent callers with the same key cannot
        // both schedule.
        synchronized (runningKeys) {
            if (runningKeys.contains(uniqueKey)) {
                return;
            } else {
                runningKeys.add(uniqueKey);
            }
        }

        // Example: 3 SECONDS becomes a 3000 ms delay; the task runs once, not repeatedly.
        long ms = unit.toMillis(interval);
        ThreadManager.schedule(ms, () -> runAndRelease(r, uniqueKey));
    }

    public static void stopThread(Thread t) {

        try {
            // Gives the thread up to 6000 ms to end on its own; the interrupt only requests a stop
            // and is not awaited.
            t.join(6 * 1000);
            if (t.isAlive()) {
                t.interrupt();
            }
        } catch (Exception ex) {
            LOG.warn("Cannot stop thread {}:\r\n{}", t.getId(), ex);
            t.interrupt();
        }
    }

    public static void waitQuietly(long ms) {
        // A private lock object means no one can notify it, so this waits the full ms unless
        // interrupted or woken spuriously; an interrupt is logged and its flag stays cleared.
        Object o = new Object();
        synchronized (o) {
            try {
                o.wait(ms);
            } catch (Exception ex) {
                LOG.error("Error while waiting\n", ex);
            }
        }
    }

}
