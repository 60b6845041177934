package com.torlanex.android.ui.utils;

/**
 * Told when the user swipes a snackbar away.
 */
public interface SwipeCallback {

    /**
     * Called after the swiped snackbar was dismissed.
     */
    void onSwipedAway();
}
