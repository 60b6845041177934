/*
 * Shows one radio button per filtering mode, with the current mode checked. When the user picks a
 * mode, a background task stores whether a proxy is used, stores the mode and restarts protection
 * if it runs.
 */
package com.torlanex.android.ui;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.filter.FilteringMode;
import com.torlanex.commons.concurrent.ThreadManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the filtering method (local VPN, manual proxy, transparent proxy). The choice is stored
 * as the service mode and the running protection restarts with it.
 */
public class FilteringMethodActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(FilteringMethodActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        setTitle(R.string.filtering_method_title);
        AppComponents components = AppComponents.getInstance(this);

        RadioGroup group = findViewById(R.id.choices);
        FilteringMode current = FilteringMode.getCurrent();
        for (FilteringMode mode : FilteringMode.values()) {
            RadioButton button = new RadioButton(this);
            // Ids are the ordinal plus one, which keeps them above zero. The third mode, ordinal
            // 2, gets id 3.
            button.setId(mode.ordinal() + 1);
            button.setText(mode.name());
            group.addView(button);
        }
        // Checked before the listener is attached, so showing the current mode stores nothing.
        group.check(current.ordinal() + 1);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // Reverses the id offset: checkedId 3 gives values()[2].
            FilteringMode mode = FilteringMode.values()[checkedId - 1];
            LOG.info("Filtering method set to {}", mode);
            ThreadManager.execute(() -> {
                // Proxy mode is on for every mode except VPN. The restart comes after both values
                // are stored.
                components.preferencesService.setProxyMode(mode != FilteringMode.VPN);
                FilteringMode.setCurrent(mode);
                components.protectionService.restartIfRunning();
            });
        });
    }
}
