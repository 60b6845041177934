/*
 * Shows one radio button per filtering quality, with the stored quality checked. Picking one
 * stores it and restarts running protection on a background thread.
 */
package com.torlanex.android.ui;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.filtering.filter.FilteringQuality;
import com.torlanex.commons.concurrent.ThreadManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the protection level (the filtering quality); the running protection restarts with it.
 */
public class ProtectionLevelActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(ProtectionLevelActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        setTitle(R.string.protection_level_title);
        AppComponents components = AppComponents.getInstance(this);

        RadioGroup group = findViewById(R.id.choices);
        for (FilteringQuality quality : FilteringQuality.values()) {
            RadioButton button = new RadioButton(this);
            // The ordinal plus one keeps ids above zero. The second quality, ordinal 1, gets id 2,
            // and the listener subtracts the one back.
            button.setId(quality.ordinal() + 1);
            button.setText(quality.name());
            group.addView(button);
        }
        FilteringQuality current = components.preferencesService.getFilteringQuality();
        // With no stored quality, no button starts checked.
        if (current != null) {
            group.check(current.ordinal() + 1);
        }
        // Attached after the initial check, so showing the stored quality stores nothing.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            FilteringQuality quality = FilteringQuality.values()[checkedId - 1];
            LOG.info("Protection level set to {}", quality);
            ThreadManager.execute(() -> {
                // Stored before the restart, so the restart sees the new level.
                components.preferencesService.setFilteringQuality(quality);
                components.protectionService.restartIfRunning();
            });
        });
    }
}
