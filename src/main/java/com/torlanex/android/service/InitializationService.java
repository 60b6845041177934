package com.torlanex.android.service;

import android.content.Context;

import com.torlanex.android.AppComponents;
import com.torlanex.android.filtering.commons.PackageUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares what the services read once the application has started: the list of installed
 * packages the per-app rules apply to, and the database, carried to the current version when an
 * older app left it.
 */
public class InitializationService {

    private static final Logger LOG = LoggerFactory.getLogger(InitializationService.class);

    private final Context context;

    public InitializationService(Context context) {
        this.context = context;
    }

    public void initialize() {
        LOG.info("Initializing services");
        PackageUtils.refreshInstalledPackages(context);
        AppComponents.getInstance(context).databaseHelper.getWritableDatabase();
    }
}
