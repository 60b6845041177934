package com.torlanex.commons.io;

import java.io.Closeable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream and resource helpers.
 */
public final class IoUtils {
    private static final Logger LOG = LoggerFactory.getLogger(IoUtils.class);

    private IoUtils() {
    }

    /**
     * Closes the resource, logging instead of throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            LOG.debug("Error while closing {}", closeable, ex);
        }
    }
}
