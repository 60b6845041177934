package com.torlanex.commons.net;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks a custom Referer value: it must be an absolute http or https URL with a host.
 */
public final class RefererValidator {

    private RefererValidator() {
    }

    public static boolean isValid(String referer) {
        if (referer == null) {
            return false;
        }
        try {
            URI uri = new URI(referer.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
