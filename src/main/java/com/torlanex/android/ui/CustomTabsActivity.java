package com.torlanex.android.ui;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a web page in a custom tab of the browser and goes away.
 */
public class CustomTabsActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(CustomTabsActivity.class);

    /**
     * @return a pending intent that opens the page; intents of different pages stay distinct
     */
    public static PendingIntent createIntent(Context context, String url) {
        Intent intent = new Intent(context, CustomTabsActivity.class)
                .setData(Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri page = getIntent().getData();
        if (page != null) {
            try {
                new CustomTabsIntent.Builder().build().launchUrl(this, page);
            } catch (ActivityNotFoundException e) {
                LOG.warn("No browser opens {}", page, e);
            }
        }
        finish();
    }
}
