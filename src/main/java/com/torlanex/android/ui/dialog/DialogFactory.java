package com.torlanex.android.ui.dialog;

import android.content.Context;

import com.torlanex.android.ui.dialog.impl.EmptyDialog;

/**
 * The app's dialogs, built on {@link com.torlanex.android.ui.dialog.impl.BaseDialog}.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Dialogs of a title, a message and buttons.
     */
    public static final class DialogBuilder {

        private DialogBuilder() {
        }

        /**
         * Builder of an alert: title, message and buttons, nothing else in its body.
         */
        public static class AlertDialogBuilder extends EmptyDialog.EmptyDialogBuilder<AlertDialogImpl, AlertDialogBuilder> {
            public AlertDialogBuilder(Context context) {
                super(context);
            }

            @Override
            protected AlertDialogImpl createDialog(Context context, int themeResId) {
                return new AlertDialogImpl(context, themeResId);
            }
        }
    }

    /**
     * An alert dialog.
     */
    public static class AlertDialogImpl extends EmptyDialog {
        AlertDialogImpl(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
