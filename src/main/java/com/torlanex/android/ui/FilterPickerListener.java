package com.torlanex.android.ui;

import android.app.Activity;
import android.content.Intent;

import com.torlanex.android.AppComponents;
import com.torlanex.android.ui.utils.ProgressDialogHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the add-filter dialog does with the user's answer: a URL is imported as a DNS filter at
 * once; a file is picked first and the activity imports it in onActivityResult (request 42).
 */
public class FilterPickerListener {

    private static final Logger log = LoggerFactory.getLogger(FilterPickerListener.class);

    /** The request code of the file picker. */
    static final int REQUEST_CODE_PICK_FILE = 42;

    private final Activity activity;
    private final ThemedActivity dialogOwner;

    /**
     * @param activity    the screen that adds the filter and gets the picked file
     * @param dialogOwner the screen whose progress dialog shows the import (released with it)
     */
    public FilterPickerListener(Activity activity, ThemedActivity dialogOwner) {
        this.activity = activity;
        this.dialogOwner = dialogOwner;
    }

    /**
     * Imports the filter list at the URL.
     */
    public void onUrlEntered(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }
        log.info("Adding DNS filter from {}", url);
        dialogOwner.progressDialog = ProgressDialogHelper.showWaitDialog(activity, false);
        AppComponents.getInstance(activity).dnsFilterService.importFilter(activity, dialogOwner.progressDialog, url.trim());
    }

    /**
     * Opens the system file picker for a filter list file.
     */
    public void onFileChooseRequested() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
    }
}
