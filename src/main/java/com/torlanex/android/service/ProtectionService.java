package com.torlanex.android.service;

/**
 * Starts, pauses and stops the protection (the local VPN) and applies changed settings to it.
 */
public interface ProtectionService {

    /**
     * State of the protection, stored so that it can be restored after the process dies.
     */
    enum ProtectionStatus {
        STARTED,
        PAUSED,
        STOPPED
    }

    /**
     * Why the protection was paused.
     */
    enum PauseReason {
        /** The user paused it (the notification's pause action). */
        BUTTON,
        /** The network went away. */
        NETWORK,
        /** Another VPN took the device's VPN over. */
        VPN
    }

    /**
     * Starts the protection with the current settings.
     */
    void start();

    /**
     * Stops the protection.
     */
    void stop();

    /**
     * Pauses the protection for the given reason; {@link #start()} resumes it.
     */
    void pause(PauseReason reason);

    /**
     * Stops and starts the protection again.
     */
    void restart();

    /**
     * Restarts the protection when it is running, so that changed settings take effect.
     */
    void restartIfRunning();

    /**
     * Applies changed per-app rules and settings to the running protection.
     */
    void applySettings();

    /**
     * Shows the status notification again, after its look was changed.
     */
    void refreshNotification();

    /**
     * @return the current state of the protection
     */
    ProtectionStatus getProtectionStatus();
}
