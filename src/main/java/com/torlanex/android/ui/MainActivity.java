/*
 * The launcher screen inside the drawer. It shows the protection switch and status and the latest
 * filtering-log events. While resumed, it listens to the event bus for status changes and to the
 * log service for new events, and both redraw on the main thread. Turning protection on may first
 * ask the system for VPN permission; the answer returns through onActivityResult, which starts
 * protection or resets the switch.
 */
package com.torlanex.android.ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.event.bus.Subscribe;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.ProtectionStatusListener;
import com.torlanex.android.filtering.events.FilteringLogEvent;
import com.torlanex.android.onboarding.OnboardingDialogActivity;
import com.torlanex.android.onboarding.OnboardingState;
import com.torlanex.android.service.FilteringLogService;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.android.ui.utils.ShowcaseHelper;
import com.torlanex.commons.concurrent.ThreadManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import java.util.List;

/**
 * The launcher: the protection switch and its status, and the recent filtering-log events (a tap
 * opens their details).
 */
public class MainActivity extends DrawerActivity implements ProtectionStatusListener {

    /**
     * Request code of the VPN permission dialog, checked in onActivityResult.
     */
    private static final int VPN_PERMISSION_REQUEST = 1;
    /**
     * At most this many log events are listed.
     */
    private static final int RECENT_EVENTS = 20;
    /**
     * Key under which ShowcaseHelper remembers whether the switch tip was shown.
     */
    private static final String PROTECTION_SHOWCASE = "protection_switch";

    private ProtectionService protectionService;
    private SwitchCompat protectionSwitch;
    private TextView statusView;
    private FilteringLogService filteringLogService;
    private LinearLayout recentEvents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through DrawerActivity's override, so this layout fills the drawer's content area.
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        protectionService = AppComponents.getInstance(this).protectionService;
        protectionSwitch = findViewById(R.id.protection_switch);
        statusView = findViewById(R.id.protection_status);
        // A click listener rather than a checked-change listener, so setChecked in showStatus
        // never starts or stops protection.
        protectionSwitch.setOnClickListener(view -> onProtectionSwitched(protectionSwitch.isChecked()));
        filteringLogService = AppComponents.getInstance(this).filteringLogService;
        recentEvents = findViewById(R.id.recent_events);
        // Runs only on a fresh start, not a recreation, and not while onboarding is already
        // running.
        if (savedInstanceState == null && OnboardingState.isEnabled(this) && !OnboardingState.isRunning()) {
            OnboardingDialogActivity.start(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        showStatus(protectionService.getProtectionStatus());
        // runOnUiThread moves the redraw to the main thread, whatever thread reports the event.
        filteringLogService.setListener(event -> runOnUiThread(this::showRecentEvents));
        showRecentEvents();
        // The switch tip appears only when onboarding is off and ShowcaseHelper allows it.
        if (!OnboardingState.isEnabled(this) && ShowcaseHelper.shouldShowShowcase(this, PROTECTION_SHOWCASE)) {
            ShowcaseHelper.showShowcase(this, protectionSwitch, R.string.protection_showcase_title, R.string.protection_showcase_message, PROTECTION_SHOWCASE).show();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume so no updates reach the screen while it is paused.
        filteringLogService.setListener(null);
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    @Override
    public void onProtectionStatusChanged(ProtectionStatusChangedEvent event) {
        // The event may come off the main thread, so the view update is posted to it.
        runOnUiThread(() -> showStatus(event.status));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK) {
                ThreadManager.execute(protectionService::start);
            } else {
                // The user declined. Redrawing from the real status flips the switch back off.
                showStatus(protectionService.getProtectionStatus());
            }
        }
    }

    private void onProtectionSwitched(boolean on) {
        if (!on) {
            // Stopping and starting run on a background thread, not the main thread.
            ThreadManager.execute(protectionService::stop);
            return;
        }
        // The system asks the user once for the right to run a VPN
        Intent permission = VpnService.prepare(this);
        // prepare returns null once the right is granted, so protection starts without the dialog.
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION_REQUEST);
        } else {
            ThreadManager.execute(protectionService::start);
        }
    }

    private void showStatus(ProtectionService.ProtectionStatus status) {
        // Only STARTED checks the switch. PAUSED gets its own text but leaves the switch off.
        protectionSwitch.setChecked(status == ProtectionService.ProtectionStatus.STARTED);
        switch (status) {
            case STARTED:
                statusView.setText(R.string.protection_status_on);
                break;
            case PAUSED:
                statusView.setText(R.string.protection_status_paused);
                break;
            default:
                statusView.setText(R.string.protection_status_off);
        }
    }

    /**
     * Lists the newest events of the filtering log: time, status and host; a tap opens the event.
     */
    private void showRecentEvents() {
        recentEvents.removeAllViews();
        List<FilteringLogEvent> events = filteringLogService.getEvents();
        // No events leaves the list empty, since it was cleared above.
        if (events == null) {
            return;
        }
        // The first min(20, size) events: 5 events show all 5, and 50 show the first 20.
        for (FilteringLogEvent event : events.subList(0, Math.min(RECENT_EVENTS, events.size()))) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.recent_event_item, recentEvents, false);
            // Each row reads time as HH:mm:ss, the request status, then the domain, or the request
            // URL when the domain is null.
            row.setText(String.format("%s  %s  %s", DateFormatUtils.format(event.getStartTime(), "HH:mm:ss"),
                    event.getMainRequestStatus(), StringUtils.defaultString(event.getDomain(), event.getRequestUrl())));
            row.setOnClickListener(view -> LogDetailsActivity.launch(this, event));
            recentEvents.addView(row);
        }
    }
}
