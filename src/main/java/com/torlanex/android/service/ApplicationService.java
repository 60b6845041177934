package com.torlanex.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.UUID;

/**
 * Facts about this installation of the app.
 */
public class ApplicationService {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationService.class);

    private static final String PREFERENCES_NAME = "application";
    private static final String KEY_APPLICATION_ID = "application_id";

    private final SharedPreferences preferences;

    public ApplicationService(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the id of this installation, made at random on first use and kept; the licence
     * server counts the devices of a licence by it
     */
    public synchronized String getApplicationId() {
        String id = preferences.getString(KEY_APPLICATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_APPLICATION_ID, id).apply();
            LOG.info("Installation id created");
        }
        return id;
    }
}
