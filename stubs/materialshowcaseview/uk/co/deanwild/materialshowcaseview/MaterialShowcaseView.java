/*
 * Stand-in for MaterialShowcaseView and its Builder of the materialshowcaseview library
 * (uk.co.deanwild:materialshowcaseview), which is not served. The members the app calls, plus
 * build/show/dismiss.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A mask over the whole screen with a hole over the target view, a title, a content text and a
 * skip button. Dismissed by a tap (as the builder says) or by {@link CurrentShowcase#dismiss()}.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * The sequence this showcase belongs to, or null.
     */
    MaterialShowcaseSequence sequence;

    private final TextView titleView;
    private final TextView contentView;
    private final Button skipButton;
    private final LinearLayout textBlock;
    private final Path hole = new Path();
    private final RectF targetRect = new RectF();
    private final int[] location = new int[2];

    private View target;
    private int maskColor = 0xDD000000;
    private int shapePadding;
    private long delay;
    private boolean rectangle;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private boolean targetTouchable;
    private boolean fadeIn;
    private boolean overNavigationBar;
    private boolean skipped;
    private IShowcaseListener listener;
    private PrefsManager prefs;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textBlock.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        contentView = new TextView(context);
        skipButton = new Button(context);
        textBlock.addView(titleView);
        textBlock.addView(contentView);
        textBlock.addView(skipButton);
        addView(textBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        skipButton.setOnClickListener(v -> {
            skipped = true;
            if (listener != null) {
                listener.onShowcaseSkipped();
            }
            dismiss();
        });
    }

    /**
     * @return true when the showcase is part of a sequence
     */
    public boolean isSequence() {
        return sequence != null;
    }

    /**
     * Takes the settings of a sequence.
     */
    void apply(ShowcaseConfig config) {
        delay = config.delay;
        maskColor = config.maskColor;
        titleView.setTextColor(config.textColor);
        contentView.setTextColor(config.textColor);
    }

    /**
     * Shows the showcase over the activity after its delay; a single-use showcase shown before is
     * skipped.
     */
    void show(Activity activity) {
        if (prefs != null && prefs.hasFired()) {
            if (sequence != null) {
                sequence.onDismissed(false);
            }
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            ViewGroup parent = overNavigationBar
                    ? (ViewGroup) activity.getWindow().getDecorView()
                    : activity.findViewById(android.R.id.content);
            if (target != null) {
                // The texts go to the half of the screen the target is not in.
                target.getLocationInWindow(location);
                boolean targetInTopHalf = location[1] + target.getHeight() / 2 < parent.getHeight() / 2;
                ((LayoutParams) textBlock.getLayoutParams()).gravity = targetInTopHalf ? Gravity.BOTTOM : Gravity.TOP;
            }
            parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            CurrentShowcase.set(this);
            if (fadeIn) {
                setAlpha(0f);
                animate().alpha(1f).start();
            }
            if (listener != null) {
                listener.onShowcaseDisplayed(this);
            }
        }, delay);
    }

    /**
     * Removes the showcase, stores a single-use one as shown and tells the listener and the
     * sequence.
     */
    public void dismiss() {
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        CurrentShowcase.clear(this);
        if (prefs != null) {
            prefs.setFired();
        }
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
        if (sequence != null) {
            sequence.onDismissed(skipped);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        hole.reset();
        if (target != null) {
            target.getLocationInWindow(location);
            float left = location[0];
            float top = location[1];
            getLocationInWindow(location);
            left -= location[0];
            top -= location[1];
            targetRect.set(left - shapePadding, top - shapePadding,
                    left + target.getWidth() + shapePadding, top + target.getHeight() + shapePadding);
            if (rectangle) {
                hole.addRect(targetRect, Path.Direction.CW);
            } else {
                hole.addCircle(targetRect.centerX(), targetRect.centerY(),
                        Math.max(targetRect.width(), targetRect.height()) / 2, Path.Direction.CW);
            }
        }
        canvas.save();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(hole);
        } else {
            canvas.clipPath(hole, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(maskColor);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTarget = target != null && targetRect.contains(event.getX(), event.getY());
        if (onTarget && targetTouchable) {
            // The touch goes on to the target.
            if (dismissOnTargetTouch) {
                dismiss();
            }
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && (dismissOnTouch || onTarget && dismissOnTargetTouch)) {
            dismiss();
        }
        return true;
    }

    /**
     * Builder of a showcase.
     */
    public static class Builder {

        /**
         * true to show the title.
         */
        public boolean showTitle = true;
        /**
         * Visibility of the skip button when it has a text.
         */
        public int skipButtonVisibility = View.VISIBLE;
        /**
         * Padding of the hole around the target, px.
         */
        public int shapePadding;

        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        /** Target view. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** Title text. */
        public Builder setTitleText(CharSequence title) {
            view.titleView.setText(title);
            return this;
        }

        /** Content text. */
        public Builder setContentText(CharSequence content) {
            view.contentView.setText(content);
            return this;
        }

        /** Text of the skip button, which turns hints off. */
        public Builder setSkipText(CharSequence skipText) {
            view.skipButton.setText(skipText);
            return this;
        }

        /** Title colour. */
        public Builder setTitleTextColor(int color) {
            view.titleView.setTextColor(color);
            return this;
        }

        /** Content colour. */
        public Builder setContentTextColor(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        /** Mask colour. */
        public Builder setMaskColour(int color) {
            view.maskColor = color;
            return this;
        }

        /** Shows the showcase only once, remembered under this id. */
        public Builder singleUse(String showcaseId) {
            view.prefs = new PrefsManager(activity, showcaseId);
            return this;
        }

        /** Listener. */
        public Builder setListener(IShowcaseListener listener) {
            view.listener = listener;
            return this;
        }

        /** Bold title. */
        public Builder withBoldTitle() {
            view.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            return this;
        }

        /** Content text centred. */
        public Builder withCentredContentText() {
            view.contentView.setGravity(Gravity.CENTER_HORIZONTAL);
            return this;
        }

        /** Whether a tap anywhere dismisses. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Whether a tap on the target dismisses. */
        public Builder setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
            view.dismissOnTargetTouch = dismissOnTargetTouch;
            return this;
        }

        /** Whether taps on the target reach it. */
        public Builder setTargetTouchable(boolean targetTouchable) {
            view.targetTouchable = targetTouchable;
            return this;
        }

        /** Fades in. */
        public Builder withFadeIn() {
            view.fadeIn = true;
            return this;
        }

        /** Rectangular hole instead of a round one. */
        public Builder withRectangleShape() {
            view.rectangle = true;
            return this;
        }

        /** Covers the navigation bar too. */
        public Builder renderOverNavigationBar() {
            view.overNavigationBar = true;
            return this;
        }

        /** Time to wait before showing, ms. */
        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        /**
         * @return the showcase with the builder's fields applied
         */
        public MaterialShowcaseView build() {
            view.shapePadding = shapePadding;
            view.titleView.setVisibility(showTitle && !TextUtils.isEmpty(view.titleView.getText()) ? VISIBLE : GONE);
            view.skipButton.setVisibility(TextUtils.isEmpty(view.skipButton.getText()) ? GONE : skipButtonVisibility);
            return view;
        }

        /**
         * Builds and shows the showcase.
         */
        public MaterialShowcaseView show() {
            build().show(activity);
            return view;
        }
    }
}
