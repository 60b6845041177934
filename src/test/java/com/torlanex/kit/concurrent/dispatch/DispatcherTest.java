/*
 * Checks that an event Dispatcher gets from a worker thread reaches a @Subscribe method on the
 * main thread, not on the worker. The listener records the thread of each call, and nothing
 * arrives until the Robolectric main looper is idled.
 */
package com.torlanex.kit.concurrent.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.event.bus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {

    public static class Listener {
        final List<Thread> threads = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void eventFromWorkerThreadArrivesOnMainThread() throws Exception {
        Listener listener = new Listener();
        Dispatcher.register(listener);

        Thread worker = new Thread(() -> Dispatcher.dispatch("fallback"));
        worker.start();
        worker.join();
        // The worker has finished, yet no event has arrived, so dispatch queued the event for the
        // main looper instead of calling the listener on the worker.
        assertTrue(listener.threads.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), listener.threads);
        Dispatcher.unregister(listener);
    }
}
