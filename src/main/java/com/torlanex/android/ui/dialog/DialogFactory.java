package com.torlanex.android.ui.dialog;

import android.content.Context;

import com.torlanex.android.ui.dialog.impl.DialogInputBuilder;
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
     * Dialogs whose body is a view of the caller, e.g. an input field.
     */
    public static final class InputDialog {

        private InputDialog() {
        }

        /**
         * Builder of a dialog showing {@code contentView} between the title and the buttons.
         */
        public static class InputBuilder extends DialogInputBuilder.DialogBuilderBase<InputDialogImpl, InputBuilder> {
            public InputBuilder(Context context) {
                super(context);
            }

            @Override
            protected InputDialogImpl createDialog(Context context, int themeResId) {
                return new InputDialogImpl(context, themeResId);
            }
        }
    }

    /**
     * A dialog with a view of the caller in its body.
     */
    public static class InputDialogImpl extends DialogInputBuilder {
        InputDialogImpl(Context context, int themeResId) {
            super(context, themeResId);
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
