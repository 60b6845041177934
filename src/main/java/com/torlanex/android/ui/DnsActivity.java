/*
 * Sets up two lists in onCreate and keeps three records of the choice in step: the DnsService
 * selection, the radio of the provider list, and each provider's own picked server. A provider's
 * radio leads to onProviderSelected and a tap on the provider to showServers, whose server radios
 * change all three. Both paths end in onServerChanged, which redraws the label and calls
 * restartIfRunning. The feature list is filled from the DnsProviderLookup built for the app's
 * normalized language.
 */
package com.torlanex.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.dns.DnsProviderLookup;
import com.torlanex.android.dns.service.DnsService;
import com.torlanex.android.helpers.LocaleUtils;
import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.other.FeatureListAdapter;
import com.torlanex.android.ui.other.ProviderListAdapter;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DNS server choice: the providers of the catalogue (the first is the system's servers) and,
 * for a provider tapped, its servers. Choosing one selects it in {@link DnsService} and restarts
 * a running protection so that it applies. The private DNS and IPv6 notifications open it.
 */
public class DnsActivity extends ThemedActivity {

    private static final Logger log = LoggerFactory.getLogger(DnsActivity.class);

    private DnsService dnsService;
    private ProtectionService protectionService;
    private DnsProviderLookup lookup;
    private ProviderListAdapter providerAdapter;
    private FeatureListAdapter featureAdapter;
    private TextView selectedServerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns);
        setTitle(R.string.dns_activity_title);

        AppComponents components = AppComponents.getInstance(this);
        dnsService = components.dnsService;
        protectionService = components.protectionService;
        lookup = new DnsProviderLookup(this, LocaleUtils.normalize(components.preferencesService.getLanguage()));
        selectedServerView = findViewById(R.id.selected_server);

        providerAdapter = new ProviderListAdapter(this, lookup.providers);
        DnsServer selected = dnsService.getSelectedServer();
        // No selected server means the system's servers are in use.
        if (selected == null) {
            providerAdapter.selectDefaultProvider();
        } else {
            // A custom server belongs to no provider, and then no provider is selected
            providerAdapter.selectServer(selected);
        }
        // Set after the initial selection, so that selection is made while no listener is attached
        // and is not taken as a user's choice.
        providerAdapter.selectionListener = this::onProviderSelected;
        providerAdapter.clickListener = this::showServers;

        RecyclerView providersList = findViewById(R.id.providers_list);
        providersList.setLayoutManager(new LinearLayoutManager(this));
        providersList.setNestedScrollingEnabled(false);
        providersList.setAdapter(providerAdapter);

        // Empty until a provider's servers are shown.
        featureAdapter = new FeatureListAdapter(this, new ArrayList<>());
        RecyclerView featuresList = findViewById(R.id.features_list);
        featuresList.setLayoutManager(new LinearLayoutManager(this));
        featuresList.setNestedScrollingEnabled(false);
        featuresList.setAdapter(featureAdapter);
        showSelectedServer();
    }

    /**
     * A provider chosen by its radio: its picked server, or the system's servers for a provider
     * without any.
     */
    private void onProviderSelected(DnsProvider provider) {
        DnsServer server = provider.getSelectedServer();
        log.info("DNS provider {} selected, server {}", provider, server);
        // A provider with no picked server, such as the system's, clears the choice instead.
        if (server == null) {
            dnsService.clearSelectedServer();
        } else {
            dnsService.setSelectedServer(server);
        }
        onServerChanged();
    }

    /**
     * Lists the servers of the provider, the one in use checked, and the features of the
     * provider's picked server.
     */
    private void showServers(DnsProvider provider) {
        findViewById(R.id.servers_panel).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.servers_title)).setText(provider.getName());
        RadioGroup serversGroup = findViewById(R.id.servers);
        // Detached first: RadioGroup.check() below calls the listener, which would select the
        // server again and restart the protection.
        serversGroup.setOnCheckedChangeListener(null);
        serversGroup.removeAllViews();
        DnsServer current = dnsService.getSelectedServer();
        for (DnsServer server : provider.getServers()) {
            RadioButton button = new RadioButton(this);
            // Each button needs its own id, since the group reports the checked button by id and
            // the listener finds it by that id.
            button.setId(View.generateViewId());
            button.setText(server.getName());
            button.setTag(server);
            serversGroup.addView(button);
            // Only the server in use is checked; with a server of another provider or none in use,
            // every radio stays unchecked.
            if (server.equals(current)) {
                serversGroup.check(button.getId());
            }
        }
        // Features follow the provider's picked server, which can differ from the checked one when
        // another provider's server is in use.
        featureAdapter.setFeatures(lookup.getFeatures(provider.getSelectedServer()));
        serversGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The tag holds the DnsServer the button was made for.
            DnsServer server = (DnsServer) group.findViewById(checkedId).getTag();
            // The provider remembers the server for its entry in the list, then the feature list,
            // the service and the list's selection follow.
            provider.setSelectedServer(server);
            featureAdapter.setFeatures(lookup.getFeatures(server));
            dnsService.setSelectedServer(server);
            providerAdapter.selectServer(server);
            log.info("DNS server {} selected", server);
            onServerChanged();
        });
    }

    private void onServerChanged() {
        showSelectedServer();
        protectionService.restartIfRunning();
    }

    private void showSelectedServer() {
        DnsServer selected = dnsService.getSelectedServer();
        // A null selection shows the system text; otherwise the server's name goes into the
        // label's format string.
        selectedServerView.setText(selected == null
                ? getString(R.string.dns_selected_system)
                : getString(R.string.dns_selected_server, selected.getName()));
    }
}
