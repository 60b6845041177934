package com.torlanex.android.ui.utils;

import android.app.Activity;

import androidx.annotation.StringRes;

import com.torlanex.android.R;
import com.torlanex.android.ui.dialog.DialogFactory;

/**
 * Dialogs that ask the user to confirm an action.
 */
public final class ConfirmDialogs {

    private ConfirmDialogs() {
    }

    /**
     * Listener of the confirmation.
     */
    public interface DialogConfirmListener {
        void onConfirm();
    }

    /**
     * Shows a dialog with OK and Cancel; OK closes it and calls the listener.
     */
    public static void showConfirmDialog(Activity activity, @StringRes int titleId, @StringRes int messageId, DialogConfirmListener listener) {
        new DialogFactory.DialogBuilder.AlertDialogBuilder(activity)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onConfirm();
                })
                .setCancelButton()
                .createAndShow();
    }
}
