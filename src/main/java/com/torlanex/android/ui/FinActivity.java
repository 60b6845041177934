package com.torlanex.android.ui;

import android.app.Activity;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The end of the app's screens: started over the others (see NavigationHelper.openFinActivity),
 * it closes the task, so the app leaves the screen and the recents list.
 */
public class FinActivity extends Activity {

    private static final Logger LOG = LoggerFactory.getLogger(FinActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("Closing the app's screens");
        finishAndRemoveTask();
    }
}
