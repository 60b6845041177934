package com.torlanex.android.ui.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * Animations of whole view groups.
 */
public final class ViewAnimations {

    /**
     * How long the content takes to fade out, in milliseconds.
     */
    private static final long FADE_OUT_DURATION = 200;

    private ViewAnimations() {
    }

    /**
     * @return an animator (not started) that fades out the children the group has when it starts;
     * the group itself stays, so its size is kept for what replaces them
     */
    @NonNull
    public static Animator createAnimator(@NonNull ViewGroup view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f).setDuration(FADE_OUT_DURATION);
        animator.addUpdateListener(animation -> {
            float alpha = (float) animation.getAnimatedValue();
            for (int n = 0; n < view.getChildCount(); n++) {
                view.getChildAt(n).setAlpha(alpha);
            }
        });
        return animator;
    }
}
