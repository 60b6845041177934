package com.torlanex.android.service;

import android.app.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Told when the application has finished its start-up in the background.
 */
public class AppStateListener {

    private static final Logger LOG = LoggerFactory.getLogger(AppStateListener.class);

    public void onApplicationInitialized(Application application) {
        LOG.info("Application {} initialized", application.getPackageName());
    }
}
