/*
 * Records per-package traffic and blocking counts as rows in a SQLite table, and answers
 * statistics queries by summing those rows. Traffic is pulled from ConnectionStats as the growth
 * since the totals last seen for the package, which are kept in the recorded map. Each VPN
 * filtering event, each per-package query and each clear takes that growth first, so the sums are
 * current. Counter rows and traffic rows are inserted separately, each stamped with the current
 * time and network type. After each event or clear, a statistics-changed event is posted on the
 * app's own bus.
 */
package com.torlanex.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.util.Pair;

import com.event.bus.Subscribe;
import com.torlanex.android.events.StatisticsChangedListener;
import com.torlanex.android.filtering.events.ConnectionStats;
import com.torlanex.android.filtering.events.EventBus;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.filtering.events.FilteringStatsEvent;
import com.torlanex.android.filtering.filter.FilteringSettings;
import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.model.AppEfficiency;
import com.torlanex.android.model.TrafficStats;
import com.torlanex.android.model.enums.TimeInterval;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the statistics in the "statistics" database: one row per counted piece of traffic or
 * blocking, with its package, time and network type. The traffic is what the VPN counts in
 * {@link ConnectionStats}: the growth of a package's totals since they were last read. The
 * filtering events of the VPN (a closed or blocked connection, blocking counters) trigger the
 * counting, and each change is posted as a {@link StatisticsChangedListener.Event}.
 */
public class StatisticsProviderImpl extends SQLiteOpenHelper implements StatisticsProvider {

    private static final Logger logger = LoggerFactory.getLogger(StatisticsProviderImpl.class);

    private static final String TABLE = "traffic";
    /**
     * Column order matters: getTrafficStats reads indexes 0 to 5 as up, down, saved, requests,
     * banners and threats, and index 6 as the row count.
     */
    private static final String SUMS = "SUM(up), SUM(down), SUM(saved), SUM(requests), SUM(banners), SUM(threats), COUNT(*)";

    private final Context context;
    /** Totals of ConnectionStats already recorded, per package. */
    private final Map<String, ConnectionStats.PackageStats> recorded = new HashMap<>();

    public StatisticsProviderImpl(Context context) {
        super(context, "statistics", null, 1);
        this.context = context;
        EventBus.getInstance().register(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (package TEXT NOT NULL, time INTEGER NOT NULL, network INTEGER NOT NULL,"
                + " up INTEGER, down INTEGER, saved INTEGER, requests INTEGER, banners INTEGER, threats INTEGER)");
        // The index on package and time serves the per-package queries, which bound the time as
        // well.
        db.execSQL("CREATE INDEX traffic_package_time ON " + TABLE + " (package, time)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A connection was closed or blocked: counts a request and the package's new traffic.
     */
    @Subscribe
    public void onFilteringLogEvent(FilteringLogEvent event) {
        if (event.getPackageName() != null) {
            // Each log event counts one request; banners and threats stay 0 here.
            record(event.getPackageName(), 1, 0, 0);
        }
    }

    /**
     * Counts the blocked requests and threats of a package.
     */
    @Subscribe
    public void onFilteringStats(FilteringStatsEvent event) {
        if (event.packageName != null) {
            // The event's blocked and threat counts go in as banners and threats; when both are
            // zero no counter row is written, but traffic is still recorded and the change event
            // is still posted.
            record(event.packageName, 0, event.blockedCount, event.threatCount);
        }
    }

    @Override
    public AppEfficiency get() {
        long filtered = 0;
        long total = 0;
        // Sums all traffic per package, filtered or not; packages that FilteringSettings reports
        // as filtered make up the numerator. Traffic not yet taken from ConnectionStats is left
        // out, as this method does not call recordTraffic.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT package, SUM(up + down) FROM " + TABLE + " GROUP BY package", null)) {
            while (cursor.moveToNext()) {
                total += cursor.getLong(1);
                if (FilteringSettings.getInstance().isPackageFiltered(cursor.getString(0))) {
                    filtered += cursor.getLong(1);
                }
            }
        }
        // The result is an integer percent rounded down: 300 filtered bytes out of 1200 give 25.
        // With no traffic at all it is 0, which avoids dividing by zero.
        return new AppEfficiency(total == 0 ? 0 : (int) (filtered * 100 / total));
    }

    @Override
    public TrafficStats getTrafficStats(String packageName, Date from, NetworkType networkType) {
        // Pending traffic is recorded first, so the sums include bytes counted since the last
        // record.
        recordTraffic(packageName);
        List<String> args = new ArrayList<>();
        args.add(packageName);
        args.add(String.valueOf(from.getTime()));
        String where = "package = ? AND time >= ?" + networkCondition(networkType, args);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SUMS + " FROM " + TABLE + " WHERE " + where, args.toArray(new String[0]))) {
            // The aggregate always returns one row; a COUNT(*) of 0 means no rows matched, and
            // that gives null.
            if (!cursor.moveToFirst() || cursor.getLong(6) == 0) {
                return null;
            }
            TrafficStats stats = new TrafficStats();
            stats.trafficUp = cursor.getLong(0);
            stats.trafficDown = cursor.getLong(1);
            stats.trafficSaved = cursor.getLong(2);
            stats.traffic = stats.getTotal();
            stats.requestCount = cursor.getLong(3);
            stats.bannerCount = cursor.getInt(4);
            // The VPN does not count trackers apart from other blocked requests: trackerCount stays 0.
            stats.threatCount = cursor.getInt(5);
            return stats;
        }
    }

    @Override
    public Map<Date, Long> getTrafficHistory(List<String> packageNames, Date from, Date to, TimeUnit timeUnit, NetworkType networkType) {
        long step = timeUnit.toMillis(1);
        Map<Date, Long> history = new TreeMap<>();
        long end = from.getTime();
        // Keys run from "from" in whole steps up to "to". With from 10:00, to 13:15 and hours, the
        // keys are 10:00 to 13:00, and end stops at 14:00.
        for (; end <= to.getTime(); end += step) {
            history.put(new Date(end), 0L);
        }
        // The last unit runs to its end, so traffic counted after "to" within it is shown too.
        for (String packageName : packageNames) {
            recordTraffic(packageName);
            List<String> args = new ArrayList<>();
            args.add(packageName);
            args.add(String.valueOf(from.getTime()));
            args.add(String.valueOf(end));
            String where = "package = ? AND time >= ? AND time < ?" + networkCondition(networkType, args);
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT time, up + down FROM " + TABLE + " WHERE " + where, args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    // A row's time is rounded down to its unit start, measured from "from". A row
                    // at 12:30, with from at 10:00 and hours, is 2.5 hours in; integer division
                    // makes that 2, so it lands in the 12:00 bucket. Since time < end, the bucket
                    // is always one of the keys.
                    Date bucket = new Date(from.getTime() + (cursor.getLong(0) - from.getTime()) / step * step);
                    history.put(bucket, history.get(bucket) + cursor.getLong(1));
                }
            }
        }
        return history;
    }

    @Override
    public Pair<Date, Date> getDateRange(TimeInterval interval) {
        long now = System.currentTimeMillis();
        // Days are counted as fixed 24-hour blocks back from now.
        return new Pair<>(new Date(now - TimeUnit.DAYS.toMillis(interval.getDays())), new Date(now));
    }

    @Override
    public void clearStatistics(Context context, String packageName) {
        synchronized (this) {
            // Pending traffic is taken into recorded before deleting. This keeps bytes counted
            // before the clear from coming back as a new row at the next record.
            recordTraffic(packageName);
            getWritableDatabase().delete(TABLE, "package = ?", new String[]{packageName});
        }
        logger.info("Statistics of {} cleared", packageName);
        com.torlanex.android.events.EventBus.getInstance().post(new StatisticsChangedListener.Event());
    }

    private void record(String packageName, long requests, int banners, int threats) {
        synchronized (this) {
            recordTraffic(packageName);
            // Counter rows are written only when at least one counter is positive; traffic went in
            // its own row just above.
            if (requests + banners + threats > 0) {
                insert(packageName, 0, 0, 0, requests, banners, threats);
            }
        }
        com.torlanex.android.events.EventBus.getInstance().post(new StatisticsChangedListener.Event());
    }

    /**
     * Records the traffic ConnectionStats counted for the package since it was last recorded.
     */
    private synchronized void recordTraffic(String packageName) {
        ConnectionStats.PackageStats current = ConnectionStats.get(packageName);
        ConnectionStats.PackageStats last = recorded.get(packageName);
        // Each delta is taken against the last seen totals, and with no earlier record the whole
        // current total counts. For example, 5000 bytes sent and then 7000 give 5000 the first
        // time and 2000 the second.
        long up = current.bytesSent - (last == null ? 0 : last.bytesSent);
        long down = current.bytesReceived - (last == null ? 0 : last.bytesReceived);
        long saved = current.bytesSaved - (last == null ? 0 : last.bytesSaved);
        // The totals are stored before the check, so the next delta starts from them whether or
        // not a row is written.
        recorded.put(packageName, current);
        // Totals that went down were cleared in ConnectionStats: all of the current ones are new.
        if (up < 0 || down < 0 || saved < 0) {
            up = current.bytesSent;
            down = current.bytesReceived;
            saved = current.bytesSaved;
        }
        if (up + down + saved > 0) {
            insert(packageName, up, down, saved, 0, 0, 0);
        }
    }

    private void insert(String packageName, long up, long down, long saved, long requests, int banners, int threats) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        // Rows carry the time they are written, not when the traffic happened, so
        // getTrafficHistory buckets traffic by recording time.
        values.put("time", System.currentTimeMillis());
        values.put("network", getCurrentNetworkType().getInt());
        values.put("up", up);
        values.put("down", down);
        values.put("saved", saved);
        values.put("requests", requests);
        values.put("banners", banners);
        values.put("threats", threats);
        getWritableDatabase().insert(TABLE, null, values);
    }

    private static String networkCondition(NetworkType networkType, List<String> args) {
        if (networkType == null || networkType == NetworkType.ANY) {
            return "";
        }
        // Its argument is appended last, so callers add their own arguments first to match the
        // placeholder order.
        args.add(String.valueOf(networkType.getInt()));
        return " AND network = ?";
    }

    private NetworkType getCurrentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            // With no active network the row is stored as ANY, so it shows only in queries that do
            // not filter by network.
            return NetworkType.ANY;
        }
        // Any active network type other than Wi-Fi counts as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
    }
}
