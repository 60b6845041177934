package com.torlanex.android.ui.dialog;

import android.content.DialogInterface;

import androidx.annotation.StringRes;

/**
 * A dialog of the app, built by a {@link Builder}.
 */
public interface Dialog extends DialogInterface {

    /**
     * Where the dialog is shown.
     */
    enum Gravity {
        CENTER,
        BOTTOM
    }

    /**
     * Shows the progress indicator beside the title.
     */
    void showPreloader();

    /**
     * Hides the progress indicator.
     */
    void hidePreloader();

    /**
     * Builder of a dialog.
     */
    interface Builder {
        Builder setNegativeColor(int color);

        Builder setOnDismissListener(DialogInterface.OnDismissListener listener);

        Builder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener);

        Builder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener);

        Builder setTitle(@StringRes int titleId);

        Builder setMessage(@StringRes int messageId);

        /**
         * Builds and shows the dialog.
         */
        Dialog create();
    }
}
