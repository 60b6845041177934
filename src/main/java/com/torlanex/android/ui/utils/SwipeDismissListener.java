package com.torlanex.android.ui.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user swipe a snackbar sideways: the snackbar follows the finger and is dismissed when
 * it was moved by more than a third of its width; otherwise it slides back.
 */
public class SwipeDismissListener implements View.OnTouchListener {

    private static final Logger LOG = LoggerFactory.getLogger(SwipeDismissListener.class);

    private final Snackbar snackbar;
    private float downX;

    /**
     * Told after a swipe dismissed the snackbar; does nothing unless replaced.
     */
    public SwipeCallback swipeCallback = () -> { };

    public SwipeDismissListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View bar = snackbar.getView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                bar.setTranslationX(event.getRawX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
                float moved = event.getRawX() - downX;
                if (Math.abs(moved) > bar.getWidth() / 3f) {
                    LOG.debug("Snackbar swiped away");
                    snackbar.dismiss();
                    swipeCallback.onSwipedAway();
                } else if (moved == 0) {
                    v.performClick();
                } else {
                    bar.animate().translationX(0).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                bar.animate().translationX(0).start();
                return true;
            default:
                return false;
        }
    }
}
