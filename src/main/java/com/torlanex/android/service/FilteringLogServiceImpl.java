/*
 * Keeps a bounded, newest-first history of filtering log events from the event bus and passes each
 * stored event on to an optional listener. start registers with the EventBus singleton and sets
 * the running flag. stop clears the flag and unregisters but keeps the collected events, so a
 * later start continues the same history. The handler drops events while stopped, null events, and
 * events whose domain equals either injections host in the default filtering settings. All fields
 * are guarded by the instance monitor. Until the first start, getEvents and
 * findFirstFilteredPackage return null.
 */
package com.torlanex.android.service;

import com.event.bus.Subscribe;
import com.torlanex.android.filtering.api.FilteringPackageUtils;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringLogEventListener;
import com.torlanex.corelibs.proxy.ProxyUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtering log service.
 */
public class FilteringLogServiceImpl implements FilteringLogEventListener, FilteringLogService {

    private static final Logger log = LoggerFactory.getLogger(FilteringLogServiceImpl.class);

    /**
     * Set only by register and cleared only by stop; while false, the handler ignores incoming
     * events.
     */
    private boolean running = false;

    /**
     * Holds the newest event at the head and at most 500 entries; stays null until the first
     * start.
     */
    private ArrayDeque<FilteringLogEvent> events;

    /**
     * Called while the lock is held, so a slow listener delays every other call on this service.
     */
    private FilteringLogEventListener listener;

    /**
     * Starts collecting filtering log events and registers this service for them.
     */
    private void register() {
        synchronized (this) {
            if (!running) {
                // A restart keeps the previous events; the first start creates the deque.
                if (events == null) {
                    events = new ArrayDeque<FilteringLogEvent>(500);
                }
                running = true;
                EventBus.getInstance().register(this);
                log.debug("FilteringLogServiceImpl was started and registered");
            } else {
                log.debug("FilteringLogServiceImpl register tryout, but it's already running");
            }
        }
    }

    @Override
    public final void start() {
        synchronized (this) {
            // register takes the same monitor again, which is fine because Java monitors are
            // reentrant.
            register();
        }
    }

    @Override
    public final void setListener(FilteringLogEventListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    @Override
    public final void stop() {
        synchronized (this) {
            if (running) {
                running = false;
                EventBus.getInstance().unregister(this);
                log.debug("FilteringLogServiceImpl was stopped and unregistered");
            } else {
                log.debug("FilteringLogServiceImpl unregister tryout, but it's already stopped");
            }
        }
    }

    @Override
    public final synchronized void clear() {
        if (events != null) {
            events.clear();
        }
    }

    @Override
    public final List<FilteringLogEvent> getEvents() {
        synchronized (this) {
            if (events != null) {
                List<FilteringLogEvent> copyOfEvents = new ArrayList<FilteringLogEvent>(events.size());
                copyOfEvents.addAll(events);
                return copyOfEvents;
            } else {
                // Returns null only if the service was never started; after stop, a copy of the
                // kept events is still returned.
                return null;
            }
        }
    }

    @Override
    public final synchronized String findFirstFilteredPackage() {
        if (events == null) {
            return null;
        }

        // Scans from newest to oldest, so the most recent event with a filtered package wins.
        for (FilteringLogEvent event : events) {
            if (FilteringPackageUtils.isFilteredPackage(event.getPackageName())) {
                return event.getPackageName();
            }
        }
        return null;
    }

    @Override
    @Subscribe
    public void filteringLogEventHandler(FilteringLogEvent event) {
        synchronized (this) {
            if (running) {
                // With StringUtils.equalsAny, a null domain matches only a null host.
                boolean needHandleEvent = event != null && !StringUtils.equalsAny(event.getDomain(),
                        ProxyUtils.getDefaultFilteringSettings().getInjectionsHost(),
                        ProxyUtils.getDefaultFilteringSettings().getAltInjectionsHost());

                if (needHandleEvent) {
                    // Keep limit of the events count
                    if (events.size() >= 500) {
                        events.pollLast();
                    }
                    events.addFirst(event);

                    // The listener sees only stored events, never dropped ones.
                    if(listener != null)
                        listener.filteringLogEventHandler(event);
                    return;
                }
            }
        }
    }
}
