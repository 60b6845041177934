/*
 * A static facade over three lazily created shared executors: a cached pool for submit and
 * execute, a single thread for sequential work and a single-thread scheduler for delayed and
 * periodic work. Each submitted command is recorded with its submit time, so callers can look it
 * up later by TaskIdentity through getFuture or getCommand. The first submit starts a
 * self-rescheduling cleanup that drops commands no longer fresh every interval and stops once the
 * map is empty. cleanupScheduled records whether a cleanup is pending, so a later submit can start
 * a new chain.
 */
package com.torlanex.commons.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadManager {

    private static ExecutorService cachedExecutor;
    private static ExecutorService singleExecutor;
    private static ScheduledExecutorService scheduledExecutor;

    private final static Logger LOG = LoggerFactory.getLogger(ThreadManager.class);
    /**
     * Keys compare via Command.equals, so the map holds one entry per command class and identity
     * key.
     */
    private static final Map<Command, Long> commandTimestamps = new ConcurrentHashMap<>();
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes between cleanup passes.
     */
    private static long cleanupIntervalMillis = 10 * 60 * 1000;
    private static volatile boolean cleanupScheduled = false;

    public static Future getFuture(Command.TaskIdentity identity) {
        return findCommand(identity);
    }

    public static <T> Future<T> submit(Command<T> command) {

        // Removing before putting replaces an equal earlier command with this object, since a put
        // on an existing key keeps the old key and only updates its timestamp.
        commandTimestamps.remove(command);
        commandTimestamps.put(command, System.currentTimeMillis());

        cachedPool().execute(command);

        // Unlocked fast check; scheduleCleanup rechecks under the class lock so only one cleanup
        // chain starts.
        if (!cleanupScheduled) {
            scheduleCleanup();
        }

        return command;
    }

    /**
     * Each call builds a new scheduler that this class does not track; the caller owns its
     * shutdown.
     */
    public static ScheduledExecutorService newScheduledExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(name));
    }

    private static void scheduleCleanup() {
        synchronized (ThreadManager.class) {
            if (!cleanupScheduled) {
                schedule(cleanupIntervalMillis, () -> cleanup());
                cleanupScheduled = true;
            }
        }
    }

    public static void schedule(long delayMillis, Runnable r) {
        scheduledPool().schedule(r, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void execute(Runnable r) {
        cachedPool().execute(r);
    }

    /**
     * Unchecked cast to the caller's expected type; a mismatch surfaces as a ClassCastException
     * where the result is used.
     */
    public static <R extends Command> R getCommand(Command.TaskIdentity identity) {
        Command command = findCommand(identity);
        return command != null ? (R) command : null;
    }

    private static void cleanup() {
        // ConcurrentHashMap iteration tolerates removal during the loop and concurrent submits.
        for (Map.Entry<Command, Long> entry : commandTimestamps.entrySet()) {
            Command command = entry.getKey();
            if (!command.isFresh(entry.getValue())) {
                commandTimestamps.remove(command);
            }
        }

        // Rescheduling only while entries remain ends the chain when idle; the next submit starts
        // it again.
        if (!commandTimestamps.isEmpty()) {
            schedule(cleanupIntervalMillis, () -> cleanup());
        } else {
            cleanupScheduled = false;
        }
    }

    public static void scheduleAtFixedRate(long ms, Runnable r) {
        scheduledPool().scheduleAtFixedRate(r, ms, ms, TimeUnit.MILLISECONDS);
    }

    public static void executeSequentially(Runnable r) {
        singlePool().execute(r);
    }

    /**
     * Linear scan matching by identity key; a stale match is removed and the search stops,
     * returning null.
     */
    private static Command findCommand(Command.TaskIdentity identity) {
        for (Map.Entry<Command, Long> entry : commandTimestamps.entrySet()) {

            Command cmd = entry.getKey();
            if (!identity.isSameAs(cmd.identity)) {
                continue;
            }

            if (!cmd.isFresh(entry.getValue())) {
                commandTimestamps.remove(cmd);
                break;
            } else {
                return cmd;
            }
        }
        return null;
    }

    private static ExecutorService cachedPool() {
        // Creating under the class lock ensures concurrent first callers share one executor.
        synchronized (ThreadManager.class) {
            if (cachedExecutor == null) {
                cachedExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("threadmanager-cached"));
            }
            return cachedExecutor;
        }
    }

    private static ExecutorService singlePool() {
        synchronized (ThreadManager.class) {
            if (singleExecutor == null) {
                singleExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("threadmanager-single"));
            }
            return singleExecutor;
        }
    }

    private static ScheduledExecutorService scheduledPool() {
        synchronized (ThreadManager.class) {
            if (scheduledExecutor == null) {
                scheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("threadmanager-scheduled"));
            }
            return scheduledExecutor;
        }
    }

}
