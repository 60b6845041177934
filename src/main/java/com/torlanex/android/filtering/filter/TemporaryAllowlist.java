package com.torlanex.android.filtering.filter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apps whose firewall rules are paused for a while (the "pause" action of the firewall
 * notification).
 */
public final class TemporaryAllowlist {

    private static final Logger logger = LoggerFactory.getLogger(TemporaryAllowlist.class);

    private static final TemporaryAllowlist instance = new TemporaryAllowlist();

    private final Map<String, Long> expirationByPackage = new HashMap<>();

    private TemporaryAllowlist() {
    }

    public static TemporaryAllowlist getInstance() {
        return instance;
    }

    /**
     * Lets the app through its firewall rules for the given time.
     */
    public synchronized void allow(String packageName, long durationMillis) {
        logger.info("Allowing {} for {} ms", packageName, durationMillis);
        expirationByPackage.put(packageName, System.currentTimeMillis() + durationMillis);
    }

    /**
     * @return true while the app is temporarily allowed
     */
    public synchronized boolean isTemporarilyAllowed(String packageName) {
        Long expiration = expirationByPackage.get(packageName);
        if (expiration == null) {
            return false;
        }
        if (expiration <= System.currentTimeMillis()) {
            expirationByPackage.remove(packageName);
            return false;
        }
        return true;
    }
}
