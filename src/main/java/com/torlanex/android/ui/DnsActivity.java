package com.torlanex.android.ui;

import android.os.Bundle;

import com.torlanex.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DNS server choice: the DNS providers and their servers. The private DNS and IPv6
 * notifications open it.
 */
public class DnsActivity extends ThemedActivity {

    private static final Logger log = LoggerFactory.getLogger(DnsActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns);
        setTitle(R.string.dns_activity_title);
        log.debug("DNS server screen created");
    }
}
