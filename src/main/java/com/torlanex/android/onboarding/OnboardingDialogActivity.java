package com.torlanex.android.onboarding;

import android.app.Activity;
import android.os.Bundle;

import com.torlanex.android.R;
import com.torlanex.android.ui.dialog.MultipageDialog;
import com.torlanex.android.ui.dialog.impl.MultipageDialogImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The first-start onboarding: a paged dialog over the launcher that tells what the app does and
 * why it asks for a VPN. While it is open the onboarding counts as running (no showcases); once
 * it is closed, by its last button, Back or a tap outside, it counts as completed.
 */
public class OnboardingDialogActivity extends MultipageDialogImpl<OnboardingDialogActivity.Settings> {

    private static final Logger LOG = LoggerFactory.getLogger(OnboardingDialogActivity.class);

    /**
     * The onboarding's pages share no values.
     */
    public static final class Settings implements MultipageDialog.DialogSettings {
    }

    /**
     * Opens the onboarding on its first page.
     */
    public static void start(Activity activity) {
        new MultipageDialogImpl.BaseBuilder<Settings>(activity, new Settings()) {
            @Override
            protected Class<?> getActivityClass() {
                return OnboardingDialogActivity.class;
            }
        }
                .addButton(R.layout.onboarding_welcome, R.id.onboarding_next_button, dialog -> dialog.showPage(R.layout.onboarding_protection))
                .setEventName(R.layout.onboarding_protection, "onboarding_protection")
                .addButton(R.layout.onboarding_protection, R.id.onboarding_done_button, MultipageDialog::dismiss)
                .start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnboardingState.setRunning(this, true);
    }

    @Override
    public void onDestroy() {
        if (isFinishing()) {
            LOG.info("Onboarding completed");
            OnboardingState.setRunning(this, false);
        }
        super.onDestroy();
    }
}
