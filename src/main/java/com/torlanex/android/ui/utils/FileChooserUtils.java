package com.torlanex.android.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.torlanex.android.AppComponents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user pick a file in the system's file picker.
 */
public final class FileChooserUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FileChooserUtils.class);

    private FileChooserUtils() {
    }

    /**
     * Opens the picker for openable files of the MIME type; the files of the extension's type are
     * offered too. The picked file's URI comes back to the fragment's onActivityResult with the
     * request code. Without a picker the user is told the file cannot be opened.
     */
    public static void openChooser(Fragment fragment, String mimeType, String extension, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType);
        String extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (extensionType != null) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{mimeType, extensionType});
        }
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LOG.warn("No file picker", e);
            AppComponents.getInstance(fragment.requireContext()).notificationService.showOpenFileError();
        }
    }
}
