package com.torlanex.android.ui.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import com.torlanex.android.R;
import com.torlanex.android.model.events.EventsAction;
import com.torlanex.android.model.events.EventsCategory;

/**
 * List item with a switch.
 */
public class SwitchTextItem extends PremiumAbstractItem implements Checkable {

    /**
     * Mirrors the switch state. The switch listener compares against it and ignores callbacks
     * where nothing changed.
     */
    private boolean checked;
    /**
     * Stored only; it is called from the switch listener set in setSwitchOnCheckedChangeListener.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    private CharSequence textOn;
    private CharSequence textOff;
    private CharSequence textSummary;
    private Drawable drawableLeft;

    private ImageView iconView;
    private TextView summaryView;
    private TextView titleView;
    private SwitchCompat switchView;

    /**
     * Constructor.
     * @param context Context
     */
    public SwitchTextItem(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attrs Attribute set
     */
    public SwitchTextItem(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchTextItemStyle, 0);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs Attribute set
     * @param defStyleAttr Int
     */
    public SwitchTextItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs Attribute set
     * @param defStyleAttr Int
     * @param defStyleRes Int
     */
    public SwitchTextItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchTextItem, defStyleAttr, defStyleRes);
        textOn = attrsArray.getString(R.styleable.SwitchTextItem_textOn);
        textOff = attrsArray.getString(R.styleable.SwitchTextItem_textOff);
        textTitle = attrsArray.getString(R.styleable.SwitchTextItem_textTitle);
        textSummary = attrsArray.getString(R.styleable.SwitchTextItem_textSummary);
        drawableLeft = attrsArray.getDrawable(R.styleable.SwitchTextItem_drawableLeft);
        checked = attrsArray.getBoolean(R.styleable.SwitchTextItem_checked, false);
        attrsArray.recycle();
        initializeViews(context);
    }

    /**
     * Gets switch widget.
     * @return SwitchCompat
     */
    public SwitchCompat getSwitchView() {
        return switchView;
    }

    private void initializeViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is fixed here. Only items with a textSummary attribute get a summary view, so
        // setSummary needs one.
        if (textSummary == null) {
            inflater.inflate(R.layout.switch_text_item_single_line, this);
        } else {
            inflater.inflate(R.layout.switch_text_item_two_line, this);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setIcon();
        setTitle();
        setSummary();
        setSwitch();

        // With no custom title, the title shows textOn or textOff for the current state.
        syncTitleState(isChecked());

        // A tap on the row toggles the switch only for premium items or when no premium listener
        // is set; otherwise it goes to that listener.
        this.setOnClickListener(view -> {
            if (premium || onPremiumClickListener == null) {
                switchView.performClick();
                // Re-reads the state in case the switch listener was detached during the click.
                checked = switchView.isChecked();
            } else {
                onPremiumClickListener.onClick(view);
            }
        });
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // checked is updated first, so the switch listener sees no change and neither the listener
        // nor the event fires.
        switchView.setChecked(checked);
        syncTitleState(checked);
    }

    /**
     * Sets checked state without running listener.
     * @param checked Boolean
     */
    public void setCheckedQuietly(boolean checked) {
        switchView.setOnCheckedChangeListener(null);
        setChecked(checked);
        // Puts the switch listener back after the switch listener was removed for the quiet
        // update.
        setSwitchOnCheckedChangeListener();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Views are bound only in onFinishInflate, so they may still be null here.
        if (iconView != null) {
            iconView.setEnabled(enabled);
        }
        if (titleView != null) {
            titleView.setEnabled(enabled);
        }
        if (summaryView != null) {
            summaryView.setEnabled(enabled);
        }
        if (switchView != null) {
            switchView.setEnabled(enabled);
        }
    }

    /**
     * Sets icon.
     * @param resId Int
     */
    public void setIcon(@DrawableRes int resId) {
        // Makes the icon visible even when setIcon() hid it for lack of a drawable.
        final ImageView iconView = findViewById(R.id.left_icon);
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets on checked listener.
     * @param listener CompoundButton.OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    /**
     * Sets summary.
     * @param summaryResId Int
     */
    public void setSummary(@StringRes int summaryResId) {
        setSummary(getContext().getString(summaryResId));
    }

    /**
     * Sets summary.
     * @param summary String
     */
    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    /**
     * Sets title.
     *
     * @param titleResId Int
     */
    public void setTitle(@StringRes int titleResId) {
        setTitle(getContext().getString(titleResId));
    }

    /**
     * Sets title.
     * @param title String
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Sets up the color marker; the switch stays clickable only when there is no marker.
     * @param colorMarker String
     * @param onPremiumClickListener OnClickListener
     */
    @Override
    public void setupColorMarker(String colorMarker, OnClickListener onPremiumClickListener) {
        super.setupColorMarker(colorMarker, onPremiumClickListener);
        // Both this and setupPremium set clickability, so the last call wins; row taps still pass
        // through the row click handler.
        switchView.setClickable(colorMarker == null);
    }

    /**
     * Sets up the "changed" view interaction event with the given label.
     *
     * @param eventLabel String
     */
    public void setupEvent(String eventLabel) {
        setupEvent(EventsCategory.VIEW_INTERACTION, EventsAction.CHANGED, eventLabel);
    }

    /**
     * Configures an item according to the user premium status.
     *
     * @param premium Boolean
     */
    @Override
    public void setupPremium(boolean premium) {
        super.setupPremium(premium);
        switchView.setClickable(premium);
    }

    /**
     * Toggle switch widget state.
     */
    @Override
    public void toggle() {
        // Flipping checked first makes the switch listener treat the toggle as no change, so no
        // callback or event fires; the title is synced here instead.
        checked = !checked;
        switchView.toggle();
        syncTitleState(checked);
    }

    private void setIcon() {
        iconView = findViewById(R.id.left_icon);
        if (drawableLeft == null) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageDrawable(drawableLeft);
        }
    }

    private void setSummary() {
        if (textSummary == null) {
            return;
        }

        summaryView = findViewById(R.id.summary);
        summaryView.setText(textSummary);
    }

    private void setSwitch() {
        switchView = findViewById(R.id.switch_item);
        switchView.setChecked(checked);
        // The item id lets a handler that only gets the switch map it back to this item.
        switchView.setTag(getId());
        setSwitchOnCheckedChangeListener();
    }

    private void setSwitchOnCheckedChangeListener() {
        if (switchView == null) {
            return;
        }

        switchView.setOnCheckedChangeListener((button, isChecked) -> {
            // Only real changes from the switch itself reach the listener. The event is published
            // only when a listener is set.
            if (checked != isChecked) {
                checked = isChecked;
                syncTitleState(isChecked);
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(button, isChecked);
                    publishEvent(isChecked);
                }
            }
        });
    }

    private void setTitle() {
        titleView = findViewById(R.id.title);
        if (textTitle != null) {
            titleView.setText(textTitle);
            // Custom titles show as written; on/off texts show in all caps.
            titleView.setAllCaps(false);
        }
        else {
            titleView.setAllCaps(true);
        }
    }

    private void syncTitleState(boolean toChecked) {
        if (textTitle == null) {
            titleView.setText(toChecked ? textOn : textOff);
        }
    }
}
