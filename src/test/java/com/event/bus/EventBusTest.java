/*
 * Checks the event bus end to end with plain objects whose annotated methods are found at
 * registration. A `@Produce` method feeds its current value to each matching subscriber when
 * either side registers. A post goes to every handler whose parameter type the event is an
 * instance of. An event posted from inside a handler waits until the current delivery ends. A bus
 * built with `ThreadChecker.MAIN_THREAD_CHECK` refuses posts from any thread other than the one
 * the test runs on.
 */
package com.event.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    static class Producer {
        String state = "first";

        @Produce
        public String produce() {
            return state;
        }
    }

    /**
     * Records every String and Number it receives; when `bus` is set, its String handler answers
     * "nested" by posting the Integer 1.
     */
    static class Listener {
        final List<Object> events = new ArrayList<>();
        EventBus bus;

        @Subscribe
        public void onString(String event) {
            events.add(event);
            // Posted from inside a handler: delivered after this event, not in the middle.
            if (event.equals("nested") && bus != null) {
                bus.post(1);
                events.add("end of nested");
            }
        }

        @Subscribe
        public void onNumber(Number event) {
            events.add(event);
        }
    }

    @Test
    public void producersFeedSubscribersOnRegisterAndPostsFollowTheEventHierarchy() {
        EventBus bus = new EventBus("test", ThreadChecker.NO_OP);
        Listener early = new Listener();
        bus.register(early);

        Producer producer = new Producer();
        bus.register(producer);
        assertEquals(List.of("first"), early.events);
        // While the first producer is registered, a second object producing String is refused.
        assertThrows(IllegalArgumentException.class, () -> bus.register(new Producer()));

        producer.state = "second";
        Listener late = new Listener();
        late.bus = bus;
        bus.register(late);
        // The late listener is fed the producer's value at its own registration, "second", not the
        // "first" that the early one got.
        assertEquals(List.of("second"), late.events);

        bus.unregister(producer);
        bus.post("nested");
        bus.unregister(early);
        bus.post(2L);
        // Trace: after "nested" the handler posts 1 and then adds "end of nested", so 1 is
        // appended last. 2L is a Long, so `onNumber` takes it as a Number; it reaches only late,
        // since early is gone by then.
        assertEquals(List.of("second", "nested", "end of nested", 1, 2L), late.events);
        // Early had `bus` left null, so it posts nothing itself, yet it still gets the nested 1.
        assertEquals(List.of("first", "nested", 1), early.events);
    }

    @Test
    public void mainThreadCheckRefusesOtherThreads() throws Exception {
        EventBus bus = new EventBus("main", ThreadChecker.MAIN_THREAD_CHECK);
        Listener listener = new Listener();
        bus.register(listener);
        bus.post(3);

        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                bus.post(4);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        thread.start();
        thread.join();

        // The post from a second thread throws `IllegalStateException` instead of delivering.
        assertTrue(failure.get() instanceof IllegalStateException);
        // The list holds 3 alone: the refused 4 never reached the handler.
        assertEquals(List.of(3), listener.events);
    }
}
