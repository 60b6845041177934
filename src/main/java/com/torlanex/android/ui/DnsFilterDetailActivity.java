package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One DNS filter: its address, rule count and last update, its switch, and removal of a filter
 * the user added. It answers RESULT_OK when it changed the filter.
 */
public class DnsFilterDetailActivity extends ThemedActivity {

    private static final Logger log = LoggerFactory.getLogger(DnsFilterDetailActivity.class);

    static final String EXTRA_FILTER_ID = "filter_id";
    /** The request code DnsFilterActivity handles by redrawing its list. */
    static final int REQUEST_CODE = 1;
    /** Ids of the filters the user added start here; only those can be removed. */
    private static final int FIRST_CUSTOM_FILTER_ID = 10000;

    private DnsFilterService dnsFilterService;

    /**
     * Opens the details of the filter for a result.
     */
    public static void start(Activity activity, int filterId) {
        activity.startActivityForResult(new Intent(activity, DnsFilterDetailActivity.class).putExtra(EXTRA_FILTER_ID, filterId), REQUEST_CODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_filter_detail);
        dnsFilterService = AppComponents.getInstance(this).dnsFilterService;

        DnsFilter filter = dnsFilterService.getFilter(getIntent().getIntExtra(EXTRA_FILTER_ID, 0));
        if (filter == null) {
            log.warn("No DNS filter with id {}", getIntent().getIntExtra(EXTRA_FILTER_ID, 0));
            finish();
            return;
        }
        setTitle(filter.getName());
        ((TextView) findViewById(R.id.filter_url)).setText(filter.getSubscriptionUrl());
        ((TextView) findViewById(R.id.filter_rules)).setText(ThemeLocaleUtils.getPluralSummary(this, R.string.declension_rule, R.string.dns_filter_no_rules, filter.getRulesCount()));
        ((TextView) findViewById(R.id.filter_updated)).setText(filter.getTimeUpdated() == null
                ? getString(R.string.dns_filter_never_updated)
                : getString(R.string.dns_filter_updated, DateFormat.getDateFormat(this).format(filter.getTimeUpdated())));

        SwitchCompat enabledSwitch = findViewById(R.id.filter_enabled);
        enabledSwitch.setChecked(filter.isEnabled());
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
            dnsFilterService.setFilterEnabled(filter, checked);
            setResult(RESULT_OK);
        });

        View removeButton = findViewById(R.id.filter_remove);
        removeButton.setVisibility(filter.getFilterId() >= FIRST_CUSTOM_FILTER_ID ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(v -> {
            dnsFilterService.removeFilter(filter.getFilterId());
            setResult(RESULT_OK);
            finish();
        });
    }
}
