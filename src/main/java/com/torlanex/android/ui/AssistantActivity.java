/*
 * Builds the assistant screen from the protection service of AppComponents and reads the
 * protection's status once, when the screen is created. Whether the protection was STARTED at that
 * moment decides both the label and the action of the first button. Each button finishes the
 * screen right after acting, and pause or resume is handed to ThreadManager, so the screen closes
 * without waiting for it.
 */
package com.torlanex.android.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.service.ProtectionService;
import com.torlanex.commons.concurrent.ThreadManager;

/**
 * The assistant, opened from the running protection's notification: the protection's state, a
 * button that pauses or resumes it, and one that opens the app.
 */
public class AssistantActivity extends ThemedActivity {

    /**
     * @return a pending intent that opens the assistant in a task of its own
     */
    public static PendingIntent createIntent(Context context) {
        // The intent is sent from a notification, outside any activity, which needs NEW_TASK;
        // CLEAR_TOP clears activities above an assistant already in that task.
        Intent intent = new Intent(context, AssistantActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_action);
        setTitle(R.string.assistant_title);
        ProtectionService protectionService = AppComponents.getInstance(this).protectionService;
        // Read only once: a status other than STARTED, such as a paused one, makes the button
        // resume, even if the status changes while the screen is open.
        boolean running = protectionService.getProtectionStatus() == ProtectionService.ProtectionStatus.STARTED;

        ((TextView) findViewById(R.id.status)).setText(getString(R.string.assistant_status,
                protectionService.getProtectionStatus().name()));

        Button pauseResume = findViewById(R.id.first_button);
        pauseResume.setText(running ? R.string.pause_protection_button_text : R.string.resume_protection_button_text);
        pauseResume.setOnClickListener(view -> {
            ThreadManager.execute(() -> {
                if (running) {
                    protectionService.pause(ProtectionService.PauseReason.BUTTON);
                } else {
                    protectionService.start();
                }
            });
            finish();
        });

        Button openApp = findViewById(R.id.second_button);
        openApp.setText(R.string.open_app_button_text);
        openApp.setOnClickListener(view -> {
            // CLEAR_TOP clears the activities above a MainActivity already in the task instead of
            // stacking a second one.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
