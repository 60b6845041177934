package com.torlanex.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.activation.LicenseKeyFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.DateFormat;
import java.util.Date;

/**
 * The licence screen: shows the stored licence state and hosts the licence key activation.
 * Opened from the drawer and from the licence notification.
 */
public class LicenseActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseActivity.class);

    private TextView statusView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setTitle(R.string.license_title);
        statusView = findViewById(R.id.license_status);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activation_container, new LicenseKeyFragment())
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showState();
    }

    /**
     * Shows the stored licence state, an expired licence taken away first: premium (with its end
     * date when known), trial or free.
     */
    void showState() {
        AppComponents components = AppComponents.getInstance(this);
        components.licenseService.refresh();
        PreferencesService preferences = components.preferencesService;
        String state;
        if (preferences.isLicenseActive()) {
            Date expiration = preferences.getPremiumExpirationDate();
            state = expiration == null ? getString(R.string.license_status_premium)
                    : getString(R.string.license_status_premium_until, DateFormat.getDateInstance().format(expiration));
        } else if (preferences.isTrialActive()) {
            state = getString(R.string.license_status_trial);
        } else {
            state = getString(R.string.license_status_free);
        }
        LOG.debug("Licence state shown: {}", state);
        statusView.setText(state);
    }
}
