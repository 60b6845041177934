package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.torlanex.android.R;
import com.torlanex.android.filtering.filter.AppRules;
import com.torlanex.android.filtering.filter.NetworkType;
import com.torlanex.android.model.enums.TimeInterval;

import java.util.concurrent.TimeUnit;

/**
 * Helpers of the per-app screen: its rule icons, its network type and interval spinners.
 */
public final class PackageSwitchHelper {

    private PackageSwitchHelper() {
    }

    /**
     * Listener of a value chosen in a spinner.
     */
    public interface ValueListener<T> {
        void onValueChanged(T newValue);
    }

    /**
     * @return true for the switches that decide whether the app is filtered and may connect at
     * all (their state is shown by the icons)
     */
    public static boolean isPackageSwitch(Integer viewId) {
        return viewId != null && (viewId == R.id.filterTraffic || viewId == R.id.allowWifi || viewId == R.id.allowMobile);
    }

    /**
     * @return hours for a one-day interval, days otherwise
     */
    public static TimeUnit getTimeUnit(TimeInterval interval) {
        return interval == TimeInterval.ONE_DAY ? TimeUnit.HOURS : TimeUnit.DAYS;
    }

    @DrawableRes
    public static int getFilterIcon(Context context, AppRules appRules) {
        return appRules.isTrafficFiltering() ? R.drawable.ic_filter_on : R.drawable.ic_filter_off;
    }

    @DrawableRes
    public static int getMobileIcon(AppRules appRules) {
        return appRules.isMobileData() ? R.drawable.ic_mobile_on : R.drawable.ic_mobile_off;
    }

    @DrawableRes
    public static int getWifiIcon(AppRules appRules) {
        return appRules.isWifi() ? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off;
    }

    /**
     * Fills the spinner with the network types, selects the given one and reports each choice.
     */
    public static void setupNetworkSpinner(Activity activity, Spinner spinner, NetworkType networkType, ValueListener<NetworkType> listener) {
        setupSpinner(activity, spinner, R.array.network_types, networkType.ordinal(), position -> listener.onValueChanged(NetworkType.values()[position]));
    }

    /**
     * Fills the spinner with the intervals, selects the given one and reports each choice.
     */
    public static void setupIntervalSpinner(Activity activity, Spinner spinner, TimeInterval interval, ValueListener<TimeInterval> listener) {
        setupSpinner(activity, spinner, R.array.time_intervals, interval.ordinal(), position -> listener.onValueChanged(TimeInterval.values()[position]));
    }

    /**
     * Shows the length of the interval in the screen's interval summary.
     */
    public static void updateIntervalSummary(Activity activity, TimeInterval interval) {
        TextView summary = activity.findViewById(R.id.interval_summary);
        if (summary != null) {
            summary.setText(activity.getResources().getQuantityString(R.plurals.interval_summary, interval.getDays(), interval.getDays()));
        }
    }

    private static void setupSpinner(Activity activity, Spinner spinner, int entriesId, int selection, ValueListener<Integer> listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, entriesId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selection, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onValueChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
