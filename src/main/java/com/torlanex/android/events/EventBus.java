package com.torlanex.android.events;

import com.event.bus.ThreadChecker;
import com.torlanex.android.service.ProtectionService;

/**
 * The app's own event bus: the state of the protection, of filters and of the licence, for the
 * screens that show them. Events are delivered on the posting thread.
 */
public class EventBus extends com.event.bus.EventBus {

    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    private EventBus() {
        super("app", ThreadChecker.NO_OP);
    }

    /**
     * Posts a {@link ProtectionStatusListener.ProtectionStatusChangedEvent}.
     */
    public void postProtectionStatusChanged(ProtectionService.ProtectionStatus status, ProtectionService.PauseReason reason) {
        post(new ProtectionStatusListener.ProtectionStatusChangedEvent(status, reason));
    }
}
