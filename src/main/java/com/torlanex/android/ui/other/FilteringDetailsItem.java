/*
 * A custom row view with a title and a value, used in the filtering-log details. Its constructor
 * inflates the row layout into the view itself, sets the title from the textTitle XML attribute
 * and hides the copy icon; setValue fills in the value afterwards.
 */
package com.torlanex.android.ui.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlanex.android.R;

/**
 * One row of the filtering-log details: its title (the {@code textTitle} attribute) over a value.
 */
public class FilteringDetailsItem extends LinearLayout {

    private final TextView valueView;

    public FilteringDetailsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.filtering_log_details_item, this);
        valueView = findViewById(R.id.value);
        // If textTitle is not set in the layout, getString returns null and the title is left
        // empty.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FilteringDetailsItem);
        ((TextView) findViewById(R.id.title)).setText(array.getString(R.styleable.FilteringDetailsItem_textTitle));
        array.recycle();
        // The copy icon from the shared item layout is hidden, so this row only displays its
        // value.
        findViewById(R.id.ic_copy).setVisibility(GONE);
    }

    /**
     * Shows the value.
     */
    public void setValue(String value) {
        valueView.setText(value);
    }
}
