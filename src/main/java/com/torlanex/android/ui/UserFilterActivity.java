/*
 * Lists the rules of one user filter as plain text rows. The filter id in the launch intent
 * chooses between the DNS user filter and the general user filter. The list is read-only and is
 * read once in onCreate.
 */
package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.service.UserFilterService;

/**
 * The rules of a user filter: the user filter (-1) or the DNS user filter (-3).
 */
public class UserFilterActivity extends ThemedActivity {

    private static final String EXTRA_FILTER_ID = "filter_id";

    public static void start(Activity activity, int filterId) {
        activity.startActivity(new Intent(activity, UserFilterActivity.class).putExtra(EXTRA_FILTER_ID, filterId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        AppComponents components = AppComponents.getInstance(this);
        // A missing extra defaults to -1. Only DnsFilterService.USER_FILTER_ID selects the DNS
        // filter; every other id shows the general user filter.
        boolean dns = getIntent().getIntExtra(EXTRA_FILTER_ID, -1) == DnsFilterService.USER_FILTER_ID;
        UserFilterService userFilter = dns ? components.dnsUserFilter : components.userFilter;
        setTitle(dns ? R.string.dns_user_filter_name : R.string.user_filter_name);

        LinearLayout list = findViewById(R.id.list);
        // Each rule gets one plain TextView, added in the order getRules returns.
        for (String rule : userFilter.getRules()) {
            TextView row = new TextView(this);
            row.setText(rule);
            list.addView(row);
        }
    }
}
