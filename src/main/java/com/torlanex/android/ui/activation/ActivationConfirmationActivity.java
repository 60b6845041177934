package com.torlanex.android.ui.activation;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.torlanex.android.R;
import com.torlanex.android.ui.ThemedActivity;

/**
 * Shown when the licence server asks for a second confirmation step (TWO_FA); the extras hold the
 * activation screen's state. It tells the user to confirm and goes back to activate again.
 */
public class ActivationConfirmationActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.message_title)).setText(R.string.activation_confirmation_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.activation_confirmation_message);
        Button button = findViewById(R.id.message_button);
        button.setText(R.string.ok);
        button.setOnClickListener(view -> finish());
    }
}
