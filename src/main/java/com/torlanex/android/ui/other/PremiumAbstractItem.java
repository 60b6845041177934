package com.torlanex.android.ui.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.StringRes;

import com.torlanex.android.events.EventsTracker;
import com.torlanex.android.events.model.Action;
import com.torlanex.android.events.model.Category;
import com.torlanex.android.events.model.Event;
import com.torlanex.android.ui.utils.SnackbarHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of list items that may belong to a premium feature: the premium state, the listener that
 * takes taps of users without premium, the analytics event of a change, and a disabled state that
 * tells the user why the item is disabled.
 */
public abstract class PremiumAbstractItem extends FrameLayout {

    private static final Logger LOG = LoggerFactory.getLogger(PremiumAbstractItem.class);

    protected CharSequence textTitle;
    /**
     * true when the user has the premium the item needs; false until setupPremium says so.
     */
    protected boolean premium;
    protected OnClickListener onPremiumClickListener;

    private Category eventCategory;
    private Action eventAction;
    private String eventLabel;
    @StringRes
    private int disabledMessage;

    protected PremiumAbstractItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Marks the item with a colour marker; taps of users without premium go to the listener.
     *
     * @param colorMarker            marker, null for none
     * @param onPremiumClickListener listener of taps without premium
     */
    public void setupColorMarker(String colorMarker, OnClickListener onPremiumClickListener) {
        this.onPremiumClickListener = onPremiumClickListener;
    }

    /**
     * @param premium true when the user has the premium the item needs
     */
    public void setupPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * Sets the event {@link #publishEvent} sends.
     */
    public void setupEvent(Category category, Action action, String label) {
        eventCategory = category;
        eventAction = action;
        eventLabel = label;
    }

    /**
     * Sends the event set by {@link #setupEvent} with the new state; nothing without one.
     */
    protected void publishEvent(boolean isChecked) {
        if (eventLabel == null) {
            return;
        }
        LOG.debug("Item {} changed to {}", eventLabel, isChecked);
        EventsTracker.instance().track(Event.create(eventCategory, eventAction, eventLabel + (isChecked ? " on" : " off")));
    }

    /**
     * Enables or disables the item; a disabled item with a message shows it when tapped.
     *
     * @param enabled         new state
     * @param disabledMessage message shown on a tap while disabled, 0 for none
     */
    public void setEnabled(boolean enabled, @StringRes int disabledMessage) {
        this.disabledMessage = disabledMessage;
        setEnabled(enabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isEnabled() || disabledMessage == 0) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && StringUtils.isNotEmpty(getContext().getString(disabledMessage))) {
            SnackbarHelper.showShortMessage(this, disabledMessage);
        }
        return true;
    }
}
