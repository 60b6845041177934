package com.torlanex.kit.ui.messages.builders;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;

/**
 * Builds a short message shown at the bottom of the screen that holds a view.
 */
public class ViewMessageBuilder {

    private final View view;
    private CharSequence message = "";

    public ViewMessageBuilder(@NonNull View view) {
        this.view = view;
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(@NonNull CharSequence message) {
        this.message = message;
    }

    /**
     * @return the message, ready to {@code show()}
     */
    public Snackbar create() {
        return Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    }
}
