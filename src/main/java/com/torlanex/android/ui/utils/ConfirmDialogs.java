package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.torlanex.android.R;
import com.torlanex.android.ui.FilterPickerListener;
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

    /**
     * Asks for the address of a filter list, or for a file. A valid http(s) address goes to the
     * listener's onUrlEntered; anything else is reported on the anchor. "Choose a file" goes to
     * its onFileChooseRequested.
     *
     * @param url      text the address field starts with; may be null
     * @param urlOnly  true hides "Choose a file"
     * @param anchor   view whose snackbar reports an invalid address
     */
    public static AlertDialog showAddFilterDialog(Activity activity, @Nullable String url, boolean urlOnly, View anchor, FilterPickerListener listener) {
        View content = activity.getLayoutInflater().inflate(R.layout.dialog_add_filter, null);
        EditText urlField = content.findViewById(R.id.filter_url);
        urlField.setText(url);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.add_filter_title)
                .setView(content)
                .setPositiveButton(R.string.add_filter_button, (d, which) -> {
                    String entered = urlField.getText().toString().trim();
                    if (URLUtil.isHttpUrl(entered) || URLUtil.isHttpsUrl(entered)) {
                        listener.onUrlEntered(entered);
                    } else {
                        SnackbarHelper.showLongMessageResource(anchor, R.string.add_filter_invalid_url);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        View chooseFile = content.findViewById(R.id.choose_file);
        chooseFile.setVisibility(urlOnly ? View.GONE : View.VISIBLE);
        chooseFile.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onFileChooseRequested();
        });
        dialog.show();
        return dialog;
    }
}
