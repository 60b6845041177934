package com.torlanex.android.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.torlanex.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies texts the user picks to the clipboard.
 */
public final class ClipboardUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ClipboardUtils.class);

    private ClipboardUtils() {
    }

    /**
     * Puts the text on the clipboard and tells the user so in a snackbar over the view.
     *
     * @param view the view the snackbar finds its parent from
     */
    public static void copyToClipboard(Context context, View view, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            LOG.warn("No clipboard to copy to");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        SnackbarHelper.showShortMessage(view, R.string.text_copied_to_clipboard);
    }
}
