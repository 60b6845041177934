/*
 * Declares a bus subscriber contract for protection status changes. The nested event carries the
 * new status as a public field and a pause reason held privately, both set once in a
 * package-private constructor.
 */
package com.torlanex.android.events;

import com.event.bus.Subscribe;
import com.torlanex.android.service.ProtectionService;

/**
 * Listener events on change of the protection status
 */
public interface ProtectionStatusListener {

    @Subscribe
    void onProtectionStatusChanged(ProtectionStatusChangedEvent event);

    final class ProtectionStatusChangedEvent {

        public final ProtectionService.ProtectionStatus status;

        private final ProtectionService.PauseReason pauseReason;

        ProtectionStatusChangedEvent(ProtectionService.ProtectionStatus status, ProtectionService.PauseReason pauseReason) {
            this.status = status;
            this.pauseReason = pauseReason;
        }
    }
}
