/*
 * Drives the first-start onboarding from end to end: a launched MainActivity must start
 * OnboardingDialogActivity, whose first page has a next button and whose second page has a done
 * button. Clicking through records a dialog-opening event in the events store. Finishing clears
 * OnboardingState's running and enabled flags, so a later launch starts no dialog and shows only
 * the protection hint. The second test closes the dialog from its first page by clicking the empty
 * area. Each step is followed by idle(), so that work queued on the main looper runs before the
 * asserts.
 */
package com.torlanex.android.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torlanex.android.R;
import com.torlanex.android.events.EventsTracker;
import com.torlanex.android.events.preferences.EventsPreferences;
import com.torlanex.android.ui.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.deanwild.materialshowcaseview.CurrentShowcase;

/**
 * The first-start onboarding, a paged dialog (MultipageDialogImpl) opened by the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingDialogActivityTest {

    @Test
    public void launcherOpensThePagesWhichCloseAndCompleteTheOnboarding() throws Exception {
        // setup() runs create, start and resume, so MainActivity has already made its launch
        // decision when the started intent is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingDialogActivity.class.getName(), started.getComponent().getClassName());

        // The dialog is built from the same intent MainActivity started, so any extras in it reach
        // the activity.
        ActivityController<OnboardingDialogActivity> controller = Robolectric.buildActivity(OnboardingDialogActivity.class, started).setup();
        OnboardingDialogActivity dialog = controller.get();
        idle();
        assertTrue(OnboardingState.isRunning());
        // The container is kept so that the second page's button can be looked up inside it after
        // the page changes.
        ViewGroup page = dialog.findViewById(R.id.dialog_layout);
        assertNotNull(page.findViewById(R.id.onboarding_next_button));

        // Next switches to the second page, which sends its event
        dialog.findViewById(R.id.onboarding_next_button).performClick();
        idle();
        // The next button is gone after the click, so the first page was replaced rather than kept
        // beside the second.
        assertNull(dialog.findViewById(R.id.onboarding_next_button));
        assertNotNull(page.findViewById(R.id.onboarding_done_button));
        // flush() moves queued events into EventsPreferences before they are read, and the last
        // pending entry is expected to be the second page's opening event.
        EventsTracker.instance().flush();
        List<JSONObject> events = EventsPreferences.Companion.create(RuntimeEnvironment.getApplication()).takePendingEvents();
        JSONObject event = events.get(events.size() - 1);
        assertEquals("Dialog", event.getString("category"));
        assertEquals("Opening", event.getString("action"));
        assertEquals("onboarding_protection", event.getString("label"));

        // Done closes the dialog and completes the onboarding
        dialog.findViewById(R.id.onboarding_done_button).performClick();
        idle();
        assertTrue(dialog.isFinishing());
        // The flags are checked only after the activity has gone through pause, stop and destroy.
        controller.pause().stop().destroy();
        assertFalse(OnboardingState.isRunning());
        assertFalse(OnboardingState.isEnabled(main));

        // Completed: the next launch opens no onboarding, but the protection switch's hint, once
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Because isEnabled is now false, the second launch starts no activity at all.
        assertNull(shadowOf(again).getNextStartedActivity());
        idle();
        ArrayList<View> hint = new ArrayList<>();
        again.getWindow().getDecorView().findViewsWithText(hint, again.getString(R.string.protection_showcase_message), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view carries the hint text, so the hint appears once on this launch.
        assertEquals(1, hint.size());
        CurrentShowcase.dismiss();
        // A third launch after the hint is dismissed must not show it again.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertFalse(CurrentShowcase.isShown());
    }

    @Test
    public void tapOutsideClosesTheDialogOnItsFirstPage() {
        // start() gets an activity that is only built, not set up, and the dialog below is built
        // without that intent.
        OnboardingDialogActivity.start(Robolectric.buildActivity(MainActivity.class).get());
        ActivityController<OnboardingDialogActivity> controller = Robolectric.buildActivity(OnboardingDialogActivity.class).setup();
        idle();
        // A click on the empty area outside the page, while on the first page, finishes the
        // activity.
        controller.get().findViewById(R.id.empty).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertFalse(OnboardingState.isRunning());
    }

    private static void idle() {
        // idleFor advances the looper clock by two seconds, so delayed tasks run as well as those
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
