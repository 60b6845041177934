/*
 * Checks that Commands built from the same name count as one entry in a HashSet. It also checks
 * that a Threads.scheduleUnique task that throws does not keep its key blocked, so a later task
 * with that key still runs.
 */
package com.torlanex.commons.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandAndThreadsTest {

    /**
     * Each call creates a new anonymous instance, so the set test can only merge two of them
     * through equals and hashCode.
     */
    private static Command<String> command(String name) {
        return new Command<String>(() -> name, 1000) {
            @Override
            protected String compute() {
                return name;
            }
        };
    }

    @Test
    public void commandsWithOneKeyAreOneEntry() {
        Set<Command<String>> commands = new HashSet<>();
        commands.add(command("load"));
        commands.add(command("load"));
        commands.add(command("save"));
        // "load" twice and "save" once give two entries.
        assertEquals(2, commands.size());
    }

    @Test
    public void aFailedUniqueTaskReleasesItsKey() throws Exception {
        Threads.scheduleUnique("unique-key", 1, TimeUnit.MILLISECONDS, () -> {
            throw new IllegalStateException("task failure");
        });
        CountDownLatch ran = new CountDownLatch(1);
        long deadline = System.currentTimeMillis() + 5000;
        // Schedules again every round and waits 50 ms, until the second task runs or 5 s pass, so
        // the test does not depend on when the failed task gives up its key.
        while (ran.getCount() > 0 && System.currentTimeMillis() < deadline) {
            Threads.scheduleUnique("unique-key", 1, TimeUnit.MILLISECONDS, ran::countDown);
            ran.await(50, TimeUnit.MILLISECONDS);
        }
        // await with a zero timeout only reports whether the latch has reached zero.
        assertTrue(ran.await(0, TimeUnit.MILLISECONDS));
    }
}
