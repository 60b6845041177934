package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.corelibs.network.Protocol;
import com.torlanex.corelibs.proxy.ConnectionInfo;
import com.torlanex.corelibs.proxy.RequestStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The filtering log keeps the newest 500 events posted on the filtering bus, newest first, hands
 * each to its listener, and keeps them across a stop and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class FilteringLogServiceImplTest {

    private static void postBlocked(String packageName, int port) {
        // Only the destination port changes between calls, so the port is what tells events apart
        // in the asserts.
        ConnectionInfo info = new ConnectionInfo(new InetSocketAddress("10.0.0.2", 40000),
                new InetSocketAddress("1.2.3.4", port), 10100, packageName);
        EventBus.getInstance().postConnectionBlocked(info, null, Protocol.TCP);
    }

    @Test
    public void keepsNewest500AndHandsEachToListener() {
        FilteringLogServiceImpl service = new FilteringLogServiceImpl();
        List<FilteringLogEvent> handed = new ArrayList<>();
        service.setListener(handed::add);
        assertNull(service.getEvents());

        service.start();
        // 501 posts overflow the cap by one: the listener sees all 501, while the log drops port
        // 1, so index 499 holds port 2.
        for (int port = 1; port <= 501; port++) {
            postBlocked("com.example.app", port);
        }

        List<FilteringLogEvent> events = service.getEvents();
        assertEquals(501, handed.size());
        assertEquals(500, events.size());
        assertEquals("1.2.3.4:501", events.get(0).getDomain());
        assertEquals("1.2.3.4:2", events.get(499).getDomain());
        assertEquals("tcp://1.2.3.4:501", events.get(0).getRequestUrl());
        assertEquals(RequestStatus.BLOCKED, events.get(0).getMainRequestStatus());
        assertEquals("com.example.app", service.findFirstFilteredPackage());

        // Stopped: nothing is collected; a restart keeps what was collected.
        service.stop();
        // Posted while stopped, so port 600 appears neither in the log nor in the listener's
        // count.
        postBlocked("com.example.app", 600);
        service.start();
        postBlocked("com.example.other", 700);
        service.stop();

        events = service.getEvents();
        assertEquals(500, events.size());
        // After the restart, port 700 goes first and port 501 moves to second, while the cap drops
        // port 2, so 500 remain and the listener's count reaches 502.
        assertEquals("1.2.3.4:700", events.get(0).getDomain());
        assertEquals("1.2.3.4:501", events.get(1).getDomain());
        assertEquals(502, handed.size());

        service.clear();
        // clear() leaves an empty list rather than returning to null.
        assertEquals(0, service.getEvents().size());
    }
}
