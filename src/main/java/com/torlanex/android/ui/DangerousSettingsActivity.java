/*
 * Lists one switch for each entry of ProtectionStatusProvider.settings whose value is a Boolean,
 * labelled with the entry's key. A switch starts from what the status provider reports for that
 * key. Turning it writes the key to the default shared preferences and asks the protection
 * service, on a ThreadManager thread, to restart if it is running.
 */
package com.torlanex.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.ProtectionStatusProvider;
import com.torlanex.commons.concurrent.ThreadManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The low-level ("pref.*") switches. A change is stored and the running protection restarts
 * with it.
 */
public class DangerousSettingsActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(DangerousSettingsActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.dangerousSettings);
        AppComponents components = AppComponents.getInstance(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        LinearLayout list = findViewById(R.id.list);
        for (Map.Entry<String, Object> setting : ProtectionStatusProvider.settings.entrySet()) {
            // Settings of any other type get no switch on this screen.
            if (!(setting.getValue() instanceof Boolean)) {
                continue;
            }
            String key = setting.getKey();
            SwitchCompat settingSwitch = new SwitchCompat(this);
            settingSwitch.setText(key);
            // The map's value only picks the type; the shown state comes from the status provider.
            settingSwitch.setChecked(components.statusProvider.isEnabled(key));
            settingSwitch.setOnCheckedChangeListener((button, checked) -> {
                LOG.info("Low-level setting {} set to {}", key, checked);
                // apply() changes the in-memory preferences at once and writes to disk later, so
                // the restart that follows can already read the new value from them.
                sharedPreferences.edit().putBoolean(key, checked).apply();
                ThreadManager.execute(components.protectionService::restartIfRunning);
            });
            list.addView(settingSwitch);
        }
    }
}
