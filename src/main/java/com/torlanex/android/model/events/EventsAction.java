package com.torlanex.android.model.events;

import androidx.annotation.NonNull;

import com.torlanex.android.events.model.Action;

/**
 * Analytics event actions of the app's screens, next to {@link Action.Default}. Each constant's
 * toString is its label.
 */
public enum EventsAction implements Action {

    /** A value was changed by the user. */
    CHANGED("Changed");

    private final String label;

    EventsAction(String label) {
        this.label = label;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
