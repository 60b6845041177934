package com.torlanex.android.events;

import static org.junit.Assert.assertEquals;

import com.event.bus.EventBus;
import com.event.bus.ThreadChecker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener interface marks its callback with @Subscribe; an implementation that does not
 * repeat the annotation still receives the events.
 */
public class FilterStateChangedListenerTest {

    @Test
    public void implementationReceivesPostedEventsUntilUnregistered() {
        EventBus bus = new EventBus("test", ThreadChecker.NO_OP);
        List<String> received = new ArrayList<>();
        FilterStateChangedListener listener = event -> received.add(event.filterId + " " + event.enabled);

        bus.register(listener);
        bus.post(new FilterStateChangedListener.FilterStateChangedEvent(5, true));
        bus.unregister(listener);
        bus.post(new FilterStateChangedListener.FilterStateChangedEvent(6, false));

        assertEquals(List.of("5 true"), received);
    }
}
