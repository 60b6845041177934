/*
 * Lists the configured outbound proxies by name and shows a switch for routing traffic through
 * them. Both are read once in onCreate. Flipping the switch hands the new state to the proxy
 * controller on a background thread.
 */
package com.torlanex.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.api.FilteringConfiguration;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.commons.concurrent.ThreadManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outbound proxy: the switch that sends the traffic through it, and the configured proxies.
 */
public class OutboundProxyActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(OutboundProxyActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_proxy);
        setTitle(R.string.outbound_proxy_title);
        AppComponents components = AppComponents.getInstance(this);
        PreferencesService preferences = components.preferencesService;

        List<String> names = new ArrayList<>();
        // A null list is treated like an empty one.
        List<FilteringConfiguration> proxies = preferences.getOutboundProxyList();
        if (proxies != null) {
            for (FilteringConfiguration proxy : proxies) {
                names.add(proxy.getName());
            }
        }
        TextView listView = findViewById(R.id.outbound_proxy_list);
        // Shows the empty message when there are no names. Otherwise it shows one proxy name per
        // line.
        listView.setText(names.isEmpty() ? getString(R.string.outbound_proxy_empty) : StringUtils.join(names, "\n"));

        SwitchCompat proxySwitch = findViewById(R.id.outbound_proxy_switch);
        // Set before the listener, so showing the stored state does not call the controller.
        proxySwitch.setChecked(preferences.isOutboundProxyEnabled());
        proxySwitch.setOnCheckedChangeListener((button, checked) -> {
            LOG.info("Outbound proxy switched {}", checked ? "on" : "off");
            // setEnabled runs off the main thread, so the screen does not wait for it.
            ThreadManager.execute(() -> components.proxyController.setEnabled(checked));
        });
    }
}
