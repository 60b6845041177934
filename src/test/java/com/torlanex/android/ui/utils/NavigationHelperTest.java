/*
 * Checks two NavigationHelper moves under Robolectric. restartActivity starts the activity's own
 * intent again and finishes the current activity. openFinActivity starts FinActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the caller. The started intents are read back from the
 * activity's shadow instead of being launched.
 */
package com.torlanex.android.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.torlanex.android.ui.FinActivity;
import com.torlanex.android.ui.PremiumPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavigationHelperTest {

    @Test
    public void restartActivityStartsTheSameIntentAndFinishes() {
        // The action and the extra on the start intent let the test prove that the restart reuses
        // this intent and does not build a fresh one.
        Intent start = new Intent(Intent.ACTION_VIEW).putExtra("key", "value");
        Activity activity = Robolectric.buildActivity(PremiumPromoActivity.class, start).setup().get();

        NavigationHelper.restartActivity(activity);

        assertTrue(activity.isFinishing());
        // Robolectric records started intents instead of launching them; this takes the one the
        // helper sent.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, PremiumPromoActivity.class), restarted.getComponent());
        assertEquals(Intent.ACTION_VIEW, restarted.getAction());
        assertEquals("value", restarted.getStringExtra("key"));
    }

    @Test
    public void openFinActivityEndsTheScreens() {
        Activity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();

        NavigationHelper.openFinActivity(activity);

        assertTrue(activity.isFinishing());
        Intent fin = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, FinActivity.class), fin.getComponent());
        // Comparing the whole flags value means CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, fin.getFlags());

        // Only create() runs, and FinActivity is already finishing at that point, so it closes as
        // soon as it is created.
        ActivityController<FinActivity> finController = Robolectric.buildActivity(FinActivity.class, fin).create();
        assertTrue(finController.get().isFinishing());
    }
}
