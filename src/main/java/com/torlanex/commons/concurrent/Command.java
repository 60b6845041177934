/*
 * A one-shot task that is also its own Future: run() calls the subclass's compute(), stores the
 * result and moves the state from New through InProgress to Done or Error, then wakes every thread
 * blocked in get. A get before run has started returns null at once, and get blocks only while the
 * state is InProgress. Equality and hash come from the identity key, so commands of one class with
 * the same key collide in hash maps. isFresh lets an owner keep a finished command reusable for
 * timeoutMillis after a timestamp it supplies.
 */
package com.torlanex.commons.concurrent;

import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command<R>
        implements Runnable, Future<R> {

    protected final static Logger LOG = LoggerFactory.getLogger(Command.class);
    /**
     * equals and hashCode read this field, so reassigning it while the command is a map key makes
     * that entry unreachable.
     */
    public TaskIdentity identity;

    protected enum State {
        New,
        InProgress,
        Done,
        Error
    }

    /**
     * How long, in milliseconds, a finished or failed command still counts as fresh; 0 makes it
     * stale as soon as it ends.
     */
    private long timeoutMillis;
    /**
     * Volatile because get, isDone and isFresh read it outside any lock while run writes it from
     * the executing thread.
     */
    private volatile State state;

    /**
     * Stays null after an Error, so get cannot tell a failure from a null result.
     */
    protected R result;

    public Command(TaskIdentity identity, long timeoutMillis) {
        this.identity = identity;
        this.timeoutMillis = timeoutMillis;
        this.state = State.New;
    }

    // A command is fresh while it is pending or running, or while its result has not expired
    final boolean isFresh(long creationTimestamp) {
        if (this.state == State.InProgress || this.state == State.New) {
            return true;
        }
        // Error counts like Done here. Example: timeoutMillis 5000 and creation at 1000 give diff
        // 4500 at time 5500, which is fresh; at 6001 the diff is 5001, which is stale.
        if (this.timeoutMillis == 0) {
            return false;
        }
        long diff = System.currentTimeMillis() - creationTimestamp;
        return diff <= this.timeoutMillis;
    }

    /**
     * Runs on the executing thread; any Throwable it throws sets Error and leaves result null.
     */
    protected abstract R compute();

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Command<?> command = (Command<?>) o;
        return this.identity.isSameAs(command.identity);
    }

    @Override
    public final R get() {
        // An unstarted command returns null instead of blocking.
        if (this.state == State.New) {
            return null;
        }
        synchronized (this) {
            // The loop rechecks state after each wakeup; an interrupt is logged and waiting
            // resumes without restoring the interrupt flag.
            while (this.state == State.InProgress) {
                try {
                    this.wait();
                } catch (InterruptedException ie) {
                    LOG.warn("Exception catched while waiting of result from get() for {} task", this.identity, ie);
                }
            }
        }
        synchronized (this) {
            return this.result;
        }
    }

    @Override
    public final R get(long timeout, TimeUnit unit) {
        if (this.state == State.New) {
            return null;
        }
        long ts = System.currentTimeMillis();
        long timeoutMillis = unit.toMillis(timeout);
        synchronized (this) {
            long left;
            // Example: a 2 SECONDS timeout gives 2000 ms; after 1500 ms, left is 500 and wait(500)
            // runs; once left reaches 0 the loop ends and result is returned even if still null.
            while (this.state == State.InProgress && (left = timeoutMillis - (System.currentTimeMillis() - ts)) > 0) {
                try {
                    this.wait(left);
                } catch (InterruptedException ie) {
                    LOG.warn("Exception catched while waiting of result from get() with timeout for {} task", this.identity, ie);
                }
            }
        }
        synchronized (this) {
            return this.result;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.identity == null ? null : this.identity.getKey());
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final boolean isDone() {
        return this.state == State.Done;
    }

    @Override
    public final void run() {

        try {
            // Cleared first so a rerun does not expose the previous value while InProgress.
            this.result = null;
            this.state = State.InProgress;
            LOG.info("Start task {} execution", this.identity);
            this.result = this.compute();
            this.state = State.Done;
        } catch (Throwable e) {
            this.state = State.Error;
            LOG.error("An error occured on {} task execution:\n", this.identity, e);
        }

        // Reached on both success and failure, after the final state is set, so waiters see Done
        // or Error when they wake.
        synchronized (this) {
            this.notifyAll();
        }
    }

    @FunctionalInterface
    public interface TaskIdentity {

        String getName();

        default String getKey() {
            // Prefixing the implementing class name keeps identities of different classes with the
            // same name apart.
            return this.getClass().getName() + "@" + this.getName();
        }

        default boolean isSameAs(TaskIdentity target) {
            if (target == null) {
                return false;
            } else {
                return this.getKey().equals(target.getKey());
            }
        }
    }

}
