package com.torlanex.android.db;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The rules of the content filters, one file per filter in the app's files folder
 * ({@code filter_<id>.txt}).
 */
public class FilterRulesStorage {

    private static final Logger LOG = LoggerFactory.getLogger(FilterRulesStorage.class);

    private static volatile FilterRulesStorage instance;

    private final File folder;

    private FilterRulesStorage(Context context) {
        this.folder = context.getFilesDir();
    }

    public static FilterRulesStorage getInstance(Context context) {
        File folder = context.getApplicationContext().getFilesDir();
        FilterRulesStorage storage = instance;
        if (storage == null || !storage.folder.equals(folder)) {
            synchronized (FilterRulesStorage.class) {
                if (instance == null || !instance.folder.equals(folder)) {
                    instance = new FilterRulesStorage(context.getApplicationContext());
                }
                storage = instance;
            }
        }
        return storage;
    }

    /**
     * @return the file of the filter's rules
     */
    private File getFilterFile(int filterId) {
        return new File(folder, "filter_" + filterId + ".txt");
    }

    /**
     * Replaces the rules of the filter (newline-separated); a failure is logged.
     */
    public void saveFilterRules(int filterId, String rulesText) {
        try {
            FileUtils.writeStringToFile(getFilterFile(filterId), rulesText, StandardCharsets.UTF_8);
            LOG.info("Saved the rules of filter {}", filterId);
        } catch (IOException e) {
            LOG.error("Cannot save the rules of filter {}", filterId, e);
        }
    }
}
