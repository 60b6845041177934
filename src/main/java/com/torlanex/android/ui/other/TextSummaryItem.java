/*
 * A premium-aware list row with a title over a summary. Both texts are read from the textTitle and
 * textSummary XML attributes and can be replaced later. The title is also stored in the base's
 * textTitle field. Enabling or disabling the row applies to its text views too.
 */
package com.torlanex.android.ui.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.torlanex.android.R;

/**
 * List item with a title and a summary line showing a value; a tap usually opens its editor.
 */
public class TextSummaryItem extends PremiumAbstractItem {

    private final TextView titleView;
    private final TextView summaryView;

    public TextSummaryItem(Context context) {
        this(context, null);
    }

    public TextSummaryItem(Context context, AttributeSet attrs) {
        // Zero for both style arguments means the view gets no default style or theme attribute.
        super(context, attrs, 0, 0);
        LayoutInflater.from(context).inflate(R.layout.text_summary_item, this);
        titleView = findViewById(R.id.title);
        summaryView = findViewById(R.id.summary);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextSummaryItem);
        // The title is stored in the base field as well as shown in the view.
        textTitle = array.getString(R.styleable.TextSummaryItem_textTitle);
        titleView.setText(textTitle);
        summaryView.setText(array.getString(R.styleable.TextSummaryItem_textSummary));
        array.recycle();
    }

    public void setTitle(String title) {
        // The base field is kept in step with the view.
        textTitle = title;
        titleView.setText(title);
    }

    /**
     * Shows the drawable at the start of the title; null removes it.
     */
    public void setDrawableLeft(Drawable drawable) {
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    /**
     * The base's setEnabled(boolean, int) calls setEnabled(boolean), so it reaches this override
     * and the texts are greyed out as well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
    }
}
