package com.torlanex.android.service;

import android.content.Context;

import com.torlanex.android.AppComponents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares what the services read once the application has started: the database, carried to
 * the current version when an older app left it. (The installed packages are already loaded by
 * CommonsInitializer in AdguardApplication.onCreate.)
 */
public class InitializationService {

    private static final Logger LOG = LoggerFactory.getLogger(InitializationService.class);

    private final Context context;

    public InitializationService(Context context) {
        this.context = context;
    }

    public void initialize() {
        LOG.info("Initializing services");
        AppComponents.getInstance(context).databaseHelper.getWritableDatabase();
    }
}
