package com.torlanex.android.model.events;

import androidx.annotation.NonNull;

import com.torlanex.android.events.model.Category;

/**
 * Analytics event categories of the app's screens, next to {@link Category.Default}. Each
 * constant's toString is its label.
 */
public enum EventsCategory implements Category {

    /** A view on a screen was used (a switch flipped). */
    VIEW_INTERACTION("View interaction"),

    /** A dialog page was shown. */
    DIALOG("Dialog");

    private final String label;

    EventsCategory(String label) {
        this.label = label;
    }

    @NonNull
    @Override
    public String toString() {
        return label;
    }
}
