/*
 * Checks the showcase hint flow on a screen that holds a single button. A hint key is due until
 * its showcase has been shown. The screen orientation is locked while the showcase is up and
 * unlocked after it. The back key first dismisses the showcase, and only a second back press
 * finishes the activity. The skip button also turns off hints for other keys. The shown state is
 * read directly from the library's CurrentShowcase.
 */
package com.torlanex.android.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torlanex.android.R;
import com.torlanex.android.ui.PremiumPromoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.deanwild.materialshowcaseview.CurrentShowcase;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseHelperTest {

    @Test
    public void backDismissesTheShowcaseWhichThenStaysShown() {
        PremiumPromoActivity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        // A bare Button as the whole content view gives the showcase a laid-out target.
        Button target = new Button(activity);
        activity.setContentView(target);
        assertTrue(ShowcaseHelper.shouldShowShowcase(activity, "hint"));

        ShowcaseHelper.showShowcase(activity, target, R.string.premium_promo_title, R.string.premium_promo_text, "hint").show();
        // Runs the main-looper tasks that are due within one second, so a delayed show has taken
        // place before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CurrentShowcase.isShown());
        // Once shown, the same key is no longer due.
        assertFalse(ShowcaseHelper.shouldShowShowcase(activity, "hint"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // The first back press is taken by the showcase, not by the activity.
        activity.onBackPressed();
        assertFalse(CurrentShowcase.isShown());
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Dismissing with back still counts as shown for this key.
        assertFalse(ShowcaseHelper.shouldShowShowcase(activity, "hint"));

        // With no showcase left, the second back press reaches the activity and finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipButtonTurnsHintsOff() {
        PremiumPromoActivity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        Button target = new Button(activity);
        activity.setContentView(target);

        ShowcaseHelper.showShowcase(activity, target, R.string.premium_promo_title, R.string.premium_promo_text, "hint").show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The skip button is found by searching the decor view for its label text.
        Button skip = findButton(activity.getWindow().getDecorView(), activity.getString(R.string.sc_disable_hints_button_text));
        skip.performClick();

        assertFalse(CurrentShowcase.isShown());
        // A key that was never shown is not due either, so skip turns hints off for every key and
        // not just this one.
        assertFalse(ShowcaseHelper.shouldShowShowcase(activity, "other"));
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals the
     * given text, or null when none matches. contentEquals compares directly against the
     * CharSequence.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int n = 0; n < group.getChildCount(); n++) {
                Button found = findButton(group.getChildAt(n), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
