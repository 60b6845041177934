/*
 * Lists the filters of the group named in the launch intent as rows with switches. Each switch
 * stores its filter's enabled state as soon as it is flipped.
 */
package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.service.FilterGroupService;
import com.torlanex.android.ui.other.SwitchTextCellItem;

/**
 * The filters of one group, each with its switch.
 */
public class FiltersCategoryActivity extends ThemedActivity {

    private static final String EXTRA_GROUP = "filter_group";

    public static void launch(Activity activity, FilterGroup group) {
        // The group travels as its name, which onCreate turns back into the group with findByName.
        activity.startActivity(new Intent(activity, FiltersCategoryActivity.class).putExtra(EXTRA_GROUP, group.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        FilterGroup group = FilterGroup.findByName(getIntent().getStringExtra(EXTRA_GROUP));
        // A name that matches no group leaves the title empty.
        setTitle(group == null ? "" : group.name());
        FilterGroupService filterGroupService = AppComponents.getInstance(this).filterGroupService;

        LinearLayout list = findViewById(R.id.list);
        for (Filter filter : filterGroupService.getFilters(group)) {
            // Inflated with attachToRoot false so the row is returned as a SwitchTextCellItem and
            // added below.
            SwitchTextCellItem item = (SwitchTextCellItem) getLayoutInflater().inflate(R.layout.filters_category_item, list, false);
            item.setTitle(filter.getName());
            item.setChecked(filter.isEnabled());
            // The listener is set after setChecked, so filling in the stored state does not write
            // it back. Each lambda captures its own filter.
            item.setOnCheckedChangeListener((button, checked) -> filterGroupService.setFilterEnabled(filter, checked));
            list.addView(item);
        }
    }
}
