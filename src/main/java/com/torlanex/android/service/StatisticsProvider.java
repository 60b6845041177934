package com.torlanex.android.service;

import com.torlanex.android.model.AppEfficiency;

/**
 * Statistics of the protection's work.
 */
public interface StatisticsProvider {

    /**
     * @return how much of the device's traffic the protection handles
     */
    AppEfficiency get();
}
