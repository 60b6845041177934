package com.torlanex.kit.net.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The identity the app's HTTP clients send: set once at start from the client name and version.
 */
public final class HttpClientSettings {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientSettings.class);

    private static volatile String userAgent = "Torlanex";

    private HttpClientSettings() {
    }

    /**
     * Sets the User-Agent to {@code clientName/clientVersion}.
     */
    public static void init(String clientName, String clientVersion) {
        userAgent = clientName + "/" + clientVersion;
        LOG.info("HTTP client identity: {}", userAgent);
    }

    /**
     * @return the value for the User-Agent header of outgoing requests
     */
    public static String getUserAgent() {
        return userAgent;
    }
}
