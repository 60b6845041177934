package com.torlanex.android.filtering.commons;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the filtering commons at application start.
 */
public final class CommonsInitializer {

    private static final Logger logger = LoggerFactory.getLogger(CommonsInitializer.class);

    private CommonsInitializer() {
    }

    /**
     * Loads the installed packages cache, which the VPN reads when it starts.
     */
    public static void init(Context context) {
        int count = PackageUtils.getInstalledPackages(context.getApplicationContext()).size();
        logger.info("Filtering commons initialized, {} packages installed", count);
    }
}
