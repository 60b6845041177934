/*
 * Stand-in for MaterialShowcaseView and its Builder of the materialshowcaseview library
 * (uk.co.deanwild:materialshowcaseview, an obfuscated fork of it), which is not served. The
 * members the app calls, plus build/show/dismiss under the library's names.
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
 * skip button. Dismissed by a tap (as the builder says) or by {@link i#b()}.
 */
public class MaterialShowcaseView extends FrameLayout {

    /**
     * The sequence this showcase belongs to, or null.
     */
    f sequence;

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
    private e listener;
    private g prefs;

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
                listener.a();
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
    void apply(h config) {
        delay = config.a;
        maskColor = config.b;
        titleView.setTextColor(config.d);
        contentView.setTextColor(config.d);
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
            i.set(this);
            if (fadeIn) {
                setAlpha(0f);
                animate().alpha(1f).start();
            }
            if (listener != null) {
                listener.a(this);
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
        i.clear(this);
        if (prefs != null) {
            prefs.setFired();
        }
        if (listener != null) {
            listener.b(this);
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
    public static class a_2 {

        /**
         * true to show the title.
         */
        public boolean a = true;
        /**
         * Visibility of the skip button when it has a text.
         */
        public int b = View.VISIBLE;
        /**
         * Padding of the hole around the target, px.
         */
        public int c;

        private final Activity activity;
        private final MaterialShowcaseView view;

        public a_2(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        /** Target view. */
        public a_2 a(View target) {
            view.target = target;
            return this;
        }

        /** Title text. */
        public a_2 c(CharSequence title) {
            view.titleView.setText(title);
            return this;
        }

        /** Content text. */
        public a_2 a(CharSequence content) {
            view.contentView.setText(content);
            return this;
        }

        /** Text of the skip button, which turns hints off. */
        public a_2 b(CharSequence skipText) {
            view.skipButton.setText(skipText);
            return this;
        }

        /** Title colour. */
        public a_2 b(int color) {
            view.titleView.setTextColor(color);
            return this;
        }

        /** Content colour. */
        public a_2 c(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        /** Mask colour. */
        public a_2 a(int color) {
            view.maskColor = color;
            return this;
        }

        /** Shows the showcase only once, remembered under this id. */
        public a_2 a(String showcaseId) {
            view.prefs = new g(activity, showcaseId);
            return this;
        }

        /** Listener. */
        public a_2 a(e listener) {
            view.listener = listener;
            return this;
        }

        /** Bold title. */
        public a_2 d() {
            view.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            return this;
        }

        /** Content text centred. */
        public a_2 e() {
            view.contentView.setGravity(Gravity.CENTER_HORIZONTAL);
            return this;
        }

        /** A tap anywhere dismisses. */
        public a_2 b() {
            view.dismissOnTouch = true;
            return this;
        }

        /** A tap on the target dismisses. */
        public a_2 c() {
            view.dismissOnTargetTouch = true;
            return this;
        }

        /** Taps on the target reach it. */
        public a_2 j() {
            view.targetTouchable = true;
            return this;
        }

        /** Fades in. */
        public a_2 g() {
            view.fadeIn = true;
            return this;
        }

        /** Rectangular hole instead of a round one. */
        public a_2 a() {
            view.rectangle = true;
            return this;
        }

        /** Covers the navigation bar too. */
        public a_2 f() {
            view.overNavigationBar = true;
            return this;
        }

        /** Waits 750 ms before showing, for the screen to settle. */
        public a_2 i() {
            view.delay = 750;
            return this;
        }

        /**
         * @return the showcase with the builder's fields applied
         */
        public MaterialShowcaseView build() {
            view.shapePadding = c;
            view.titleView.setVisibility(a && !TextUtils.isEmpty(view.titleView.getText()) ? VISIBLE : GONE);
            view.skipButton.setVisibility(TextUtils.isEmpty(view.skipButton.getText()) ? GONE : b);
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
