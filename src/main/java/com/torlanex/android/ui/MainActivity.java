package com.torlanex.android.ui;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.event.bus.Subscribe;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.ProtectionStatusListener;
import com.torlanex.android.onboarding.OnboardingDialogActivity;
import com.torlanex.android.onboarding.OnboardingState;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.commons.concurrent.ThreadManager;

/**
 * The launcher: the protection switch and its status.
 */
public class MainActivity extends DrawerActivity implements ProtectionStatusListener {

    private static final int VPN_PERMISSION_REQUEST = 1;

    private ProtectionService protectionService;
    private SwitchCompat protectionSwitch;
    private TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);
        protectionService = AppComponents.getInstance(this).protectionService;
        protectionSwitch = findViewById(R.id.protection_switch);
        statusView = findViewById(R.id.protection_status);
        protectionSwitch.setOnClickListener(view -> onProtectionSwitched(protectionSwitch.isChecked()));
        if (savedInstanceState == null && OnboardingState.isEnabled(this) && !OnboardingState.isRunning()) {
            OnboardingDialogActivity.start(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        showStatus(protectionService.getProtectionStatus());
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    @Override
    public void onProtectionStatusChanged(ProtectionStatusChangedEvent event) {
        runOnUiThread(() -> showStatus(event.status));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK) {
                ThreadManager.execute(protectionService::start);
            } else {
                showStatus(protectionService.getProtectionStatus());
            }
        }
    }

    private void onProtectionSwitched(boolean on) {
        if (!on) {
            ThreadManager.execute(protectionService::stop);
            return;
        }
        // The system asks the user once for the right to run a VPN
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION_REQUEST);
        } else {
            ThreadManager.execute(protectionService::start);
        }
    }

    private void showStatus(ProtectionService.ProtectionStatus status) {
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
}
