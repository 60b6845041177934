/*
 * Lists DNS filters and lets the user switch DNS filtering, the user filter and each listed filter
 * on or off, add a filter, import one from a picked document and reset to defaults. Each toggle
 * writes straight to the shared services taken from AppComponents. Changing the DNS filtering or
 * user filter switch also restarts protection if it is running. The list is rebuilt by
 * refreshFilters, which runs on creation, on resume, after a reset, after the DNS switch changes
 * and on each filters-updated event received between onStart and onStop.
 */
package com.torlanex.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.dns.service.DnsService;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.FiltersUpdatedListener;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.service.DnsFilterService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.other.FilterListAdapter;
import com.torlanex.android.ui.other.FilterListAdapter.FilterClickListener;
import com.torlanex.android.ui.other.FilterListAdapter.FilterToggleListener;
import com.torlanex.android.ui.other.SwitchTextCellItem;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.utils.ConfirmDialogs;
import com.torlanex.android.ui.utils.ProgressDialogHelper;
import com.torlanex.android.ui.utils.ViewHelper;

import java.util.Collections;

public class DnsFilterActivity extends SimpleBaseActivity implements FiltersUpdatedListener, FilterClickListener, FilterToggleListener {

    private DnsService dnsService;
    private ProtectionService protectionService;
    /**
     * Package-private, unlike the other services; supplies the filter list, the user-filter flag
     * and the user-rule count this screen reads.
     */
    DnsFilterService userFilterSettings;

    private SwitchTextCellItem userFilterItem;
    private FilterListAdapter filterAdapter;
    private RecyclerView filtersList;

    /**
     * Replaces the adapter's list reference with the service's filters, sorts it by the filters'
     * natural order and stores the global DNS filtering flag on the adapter. A full
     * notifyDataSetChanged is needed because the whole list may have changed, not single rows.
     */
    private void refreshFilters() {
        filterAdapter.filters = userFilterSettings.getFilters();
        Collections.sort(filterAdapter.filters);
        filterAdapter.dnsFilteringEnabled = dnsService.isDnsFilteringEnabled();
        filterAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dns_filters);

        // The services must be assigned before the switch setup and refreshFilters below, which
        // all read them.
        final AppComponents appComponents = AppComponents.getInstance(this);
        dnsService = appComponents.dnsService;
        protectionService = appComponents.protectionService;
        userFilterSettings = appComponents.dnsFilterService;

        final SwitchTextItem dnsFilteringSwitch = findViewById(R.id.dns_filtering_switch);

        dnsFilteringSwitch.setChecked(dnsService.isDnsFilteringEnabled());
        dnsFilteringSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDnsFilteringChanged(buttonView, isChecked));

        userFilterItem = findViewById(R.id.user_filter_layout);
        userFilterItem.setChecked(userFilterSettings.isUserFilterEnabled());
        userFilterItem.setOnCheckedChangeListener((buttonView, isChecked) -> onUserFilterChanged(buttonView, isChecked));
        userFilterItem.setOnClickListener(this::openUserFilters);

        findViewById(R.id.add_dns_filter).setOnClickListener(this::showFilterPicker);

        // Initializing filters list
        filterAdapter = new FilterListAdapter(this);
        // Runs before the adapter is attached to the RecyclerView, so the first layout already
        // shows the sorted list.
        refreshFilters();
        filterAdapter.clickListener = this;
        filterAdapter.toggleListener = this;

        filtersList = findViewById(R.id.dns_filters_list);
        filtersList.setLayoutManager(new LinearLayoutManager(this));
        // Turns off the RecyclerView's own nested scrolling, so it does not run a separate nested
        // scroll.
        filtersList.setNestedScrollingEnabled(false);
        filtersList.setAdapter(filterAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dns_filters, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the reset item opens a dialog, but every item, reset included, is still passed to
        // the superclass.
        if (item.getItemId() == R.id.menu_reset) {
            new DialogFactory.DialogBuilder.AlertDialogBuilder(this)
                    .setTitle(R.string.dns_filters_reset_to_defaults_dialog_title)
                    .setPositiveButton(R.string.settings_extensions_menu_reset, this::onResetConfirmed)
                    .setCancelButton()
                    .createAndShow();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Defaults are restored in the service first and the list is reloaded from it before the
     * dialog closes; protection is not restarted on this path.
     */
    private void onResetConfirmed(final DialogInterface dialog, final int which) {
        userFilterSettings.resetToDefaults();

        refreshFilters();

        dialog.dismiss();
    }

    private void showFilterPicker(final View view) {
        ConfirmDialogs.showAddFilterDialog(this, null, false, filtersList, new FilterPickerListener(this, this));
    }

    /**
     * The flag is stored first so refreshFilters and the adapter see the new value. The filter
     * list wrapper is then enabled or greyed out to match, and protection is restarted last so a
     * running instance picks up the change.
     */
    private void onDnsFilteringChanged(final CompoundButton buttonView, final boolean isEnabled) {
        dnsService.setDnsFilteringEnabled(isEnabled);

        refreshFilters();

        final ViewGroup filtersWrapper = findViewById(R.id.dns_filters_wrapper);
        ViewHelper.setEnabledRecursive(filtersWrapper, isEnabled);

        protectionService.restartIfRunning();
    }

    private void openUserFilters(final View view) {
        UserFilterActivity.start(this, DnsFilterService.USER_FILTER_ID);
    }

    /**
     * Unlike the DNS switch, this neither reloads the list nor updates the summary text; the
     * summary is recomputed in onResume.
     */
    private void onUserFilterChanged(final CompoundButton buttonView, final boolean isEnabled) {
        userFilterSettings.setUserFilterEnabled(isEnabled);

        protectionService.restartIfRunning();
    }

    @Override
    public final void onFilterClick(final DnsFilter filter) {
        DnsFilterDetailActivity.start(this, filter.getFilterId());
    }

    @Override
    public final void onFilterToggled(final DnsFilter filter, final Boolean enabled) {
        // Only stores the flag; the list itself is not reloaded here.
        userFilterSettings.setFilterEnabled(filter, enabled);
    }

    @com.event.bus.Subscribe
    @Override
    public void filtersUpdatedListenerEventHandler(final FiltersUpdatedListener.FiltersUpdatedEvent event) {
        // Event bus callbacks can arrive off the main thread, and RecyclerView adapters must be
        // changed on the UI thread, so the refresh is posted there.
        runOnUiThread(this::refreshFilters);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result other than RESULT_OK goes to the superclass with its intent data dropped.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, null);
            return;
        }

        switch (requestCode) {
            case 1: {
                // Request code 1 only redraws the current rows; it does not reload filters from
                // the service.
                filterAdapter.notifyDataSetChanged();
                return;
            }
            case 42: {
                // Request code 42 carries a picked document URI. A wait dialog is shown and handed
                // to importFilter along with the URI string. A result without data or without a
                // URI does nothing.
                if (data != null && data.getData() != null) {
                    final Uri uri = data.getData();
                    progressDialog = ProgressDialogHelper.showWaitDialog(this, false);
                    userFilterSettings.importFilter(this, progressDialog, uri.toString());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshFilters();

        // Rebuilds the user filter switch summary from the current rule count and enabled flag. It
        // uses the rule-added text or the no-rule text, so counts changed on another screen show
        // on return.
        ViewHelper.updateSwitchSummary(this, userFilterItem, R.string.declension_rule_added, R.string.no_rule_added, userFilterSettings.getUserRulesCount(), userFilterSettings.isUserFilterEnabled(), false);

        // Reapplies the wrapper's enabled state, which onCreate does not set.
        ViewHelper.setEnabledRecursive(findViewById(R.id.dns_filters_wrapper), dnsService.isDnsFilteringEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with onStart and onStop, so events are handled only while the
        // activity is started; unregistering happens before super.onStop.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getInstance().unregister(this);

        super.onStop();
    }
}
