package com.torlanex.android.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.torlanex.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies text to the system clipboard and tells the user so.
 */
public final class ClipboardUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ClipboardUtils.class);

    private ClipboardUtils() {
    }

    /**
     * Puts the text on the clipboard and shows a short message on the view's snackbar.
     */
    public static void copyToClipboard(Context context, View anchor, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            LOG.warn("No clipboard");
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        SnackbarHelper.showShortMessage(anchor, R.string.text_copied_to_clipboard);
    }
}
