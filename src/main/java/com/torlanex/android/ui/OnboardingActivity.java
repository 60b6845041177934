/*
 * Shows the first-run message with a continue button. Continuing stores that onboarding is no
 * longer needed, opens the main screen with the screens above it cleared, and closes this one.
 */
package com.torlanex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;

/**
 * The first-run introduction. Continuing marks onboarding as done and opens the main screen.
 */
public class OnboardingActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.onboarding_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.onboarding_message);
        Button button = findViewById(R.id.message_button);
        button.setText(R.string.onboarding_continue);
        button.setOnClickListener(view -> {
            AppComponents.getInstance(this).preferencesService.setOnboardingNeeded(false);
            // CLEAR_TOP reuses the stack up to MainActivity. finish keeps back from returning to
            // this introduction.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
