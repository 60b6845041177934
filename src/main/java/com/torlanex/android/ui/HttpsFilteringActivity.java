/*
 * Shows the HTTPS filtering switch and the certificate's install location. Flipping the switch
 * stores the setting and asks protection to apply settings right away. The certificate status is
 * read once in onCreate.
 */
package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.api.CertificateStoreType;
import com.torlanex.android.service.CertificateService;
import com.torlanex.android.ui.other.SwitchTextItem;

/**
 * HTTPS filtering settings: the global switch and where the app's CA certificate is installed.
 */
public class HttpsFilteringActivity extends SimpleBaseActivity {

    /**
     * For callers that are activities; the new screen joins their task.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, HttpsFilteringActivity.class));
    }

    public static void launch(Context context) {
        // From a context that is not an activity, Android requires FLAG_ACTIVITY_NEW_TASK to start
        // an activity.
        context.startActivity(new Intent(context, HttpsFilteringActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_https_filtering);
        CertificateService certificateService = AppComponents.getInstance(this).certificateService;

        SwitchTextItem httpsSwitch = findViewById(R.id.https_filtering_switch);
        httpsSwitch.setChecked(certificateService.isHttpsEnabled());
        // The listener comes after setChecked, so the initial state triggers no save. Both calls
        // run on the main thread.
        httpsSwitch.setOnCheckedChangeListener((button, checked) -> {
            certificateService.setHttpsEnabled(checked);
            AppComponents.getInstance(this).protectionService.applySettings();
        });

        // NONE reads as not installed and SYSTEM as the system store. Any other type reads as the
        // user store.
        CertificateStoreType storeType = certificateService.getCertificateStoreType();
        ((TextView) findViewById(R.id.certificate_status)).setText(storeType == CertificateStoreType.NONE
                ? R.string.https_certificate_not_installed : storeType == CertificateStoreType.SYSTEM
                ? R.string.https_certificate_system : R.string.https_certificate_user);
    }
}
