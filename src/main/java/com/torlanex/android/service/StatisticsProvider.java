package com.torlanex.android.service;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.model.AppEfficiency;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.TimeInterval;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Statistics of the protection's work.
 */
public interface StatisticsProvider {

    /**
     * @return how much of the device's traffic the protection handles
     */
    AppEfficiency get();

    /**
     * @return the counters of the package since the date on the network type (ANY for all),
     * null when nothing was counted
     */
    @Nullable
    TrafficStats getTrafficStats(String packageName, Date from, NetworkType networkType);

    /**
     * @return the traffic (bytes up and down) of the packages in each time unit from one date to
     * the other, keyed by the start of the unit; units without traffic hold 0
     */
    Map<Date, Long> getTrafficHistory(List<String> packageNames, Date from, Date to, TimeUnit timeUnit, NetworkType networkType);

    /**
     * @return the first and last date of the interval, ending now
     */
    Pair<Date, Date> getDateRange(TimeInterval interval);

    /**
     * Forgets the statistics of the package.
     */
    void clearStatistics(Context context, String packageName);
}
