package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.torlanex.android.R;

/**
 * Progress dialog helper.
 */
public final class ProgressDialogHelper {
    /**
     * Shows the progress dialog.
     *
     * @param context         Context.
     * @param messageResId    Message text resource ID.
     * @param isHorizontal    Horizontal dialog style.
     * @return Returns the progress dialog.
     */
    private static ProgressDialog showProgressDialog(final Activity context, final int messageResId, final boolean isHorizontal) {
        // Returns null for a null or finishing activity. dismissProgressDialog accepts that null.
        if (context == null || context.isFinishing()) {
            return null;
        }
        // Orientation stays locked until dismissProgressDialog actually dismisses the dialog.
        UiHelper.lockOrientation(context);
        final ProgressDialog waitBar = new ProgressDialog(context);
        // Resource IDs are positive, so 0 means the dialog shows no message.
        if (messageResId > 0) {
            waitBar.setMessage(context.getString(messageResId));
        }
        waitBar.setIndeterminate(false);
        waitBar.setCancelable(false);
        waitBar.setOnCancelListener(null);
        if (isHorizontal) {
            waitBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // The owner is recorded so dismissProgressDialog can check the activity's state.
        waitBar.setOwnerActivity(context);
        waitBar.show();

        return waitBar;
    }

    /**
     * Shows the wait dialog.
     *
     * @param context         Context.
     * @param isHorizontal    Horizontal dialog style.
     * @return Returns the wait dialog.
     */
    public static ProgressDialog showWaitDialog(final Activity context, final boolean isHorizontal) {
        return showProgressDialog(context, R.string.please_wait, isHorizontal);
    }

    /**
     * Dismisses the progress dialog.
     *
     * @param dialog Progress dialog.
     */
    public static void dismissProgressDialog(final ProgressDialog dialog) {
        if (dialog == null) {
            return;
        }

        try {
            if (dialog.getOwnerActivity() != null && dialog.getOwnerActivity().isDestroyed()) {
                return;
            }
            // While the owner is changing configuration, the dialog is left alone and orientation
            // is not unlocked.
            if (dialog.isShowing()
                    && dialog.getOwnerActivity() != null
                    && !dialog.getOwnerActivity().isChangingConfigurations()) {
                dialog.dismiss();
                UiHelper.unlockOrientation(dialog.getOwnerActivity());
            }
        } catch (final Exception e) {
            // nop
        }
    }
}
