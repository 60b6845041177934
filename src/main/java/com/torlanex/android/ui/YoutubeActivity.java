/*
 * Gives the player two buttons. Play or pause sends a toggle broadcast and leaves the screen open;
 * stop sends a stop broadcast and closes the screen.
 */
package com.torlanex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.torlanex.android.R;

/**
 * The player's controls, opened from its media notification: play or pause, and stop. They send
 * the same broadcasts as the notification's buttons.
 */
public class YoutubeActivity extends ThemedActivity {

    /**
     * Package-private actions for the broadcasts; receivers must listen for these exact strings.
     */
    static final String ACTION_TOGGLE_PLAYBACK = "com.torlanex.youtube.TOGGLE_PLAYBACK";
    static final String ACTION_STOP_PLAYBACK = "com.torlanex.youtube.STOP_PLAYBACK";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_action);
        setTitle(R.string.youtube_title);
        ((TextView) findViewById(R.id.status)).setText(R.string.channelNameMedia);

        Button playPause = findViewById(R.id.first_button);
        playPause.setText(R.string.play_pause);
        // An implicit broadcast carrying only the action, with no extras.
        playPause.setOnClickListener(view -> sendBroadcast(new Intent(ACTION_TOGGLE_PLAYBACK)));

        Button stop = findViewById(R.id.second_button);
        stop.setText(R.string.stop_player);
        stop.setOnClickListener(view -> {
            sendBroadcast(new Intent(ACTION_STOP_PLAYBACK));
            // Stop also closes the screen, while play or pause leaves it open.
            finish();
        });
    }
}
