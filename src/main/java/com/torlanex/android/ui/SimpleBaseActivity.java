package com.torlanex.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.torlanex.android.R;

/**
 * Base of the simple screens: a themed activity whose layout holds its own toolbar
 * ({@code R.id.main_toolbar}), which becomes the action bar with an up button.
 */
public class SimpleBaseActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout's toolbar replaces the window's action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    private void setupToolbar() {
        View toolbar = findViewById(R.id.main_toolbar);
        if (toolbar instanceof Toolbar) {
            setSupportActionBar((Toolbar) toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
