/*
 * Checks that showSnackbarIfAllowed skips a snackbar whose key is stored as forever dismissed in
 * the preferences service, and shows one that has any other key. Both snackbars are built the same
 * way, so only the key decides.
 */
package com.torlanex.android.ui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.ui.PremiumPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnackbarHelperTest {

    @Test
    public void foreverDismissedSnackbarStaysHidden() {
        PremiumPromoActivity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        // The key is marked before the snackbar exists, because the check happens when it is
        // shown.
        AppComponents.getInstance(activity).preferencesService.addForeverDismissedSnack("hidden");

        Snackbar hidden = SnackbarHelper.createActionSnackbar(root, R.string.please_wait, R.string.sc_disable_hints_button_text, v -> { });
        SnackbarHelper.showSnackbarIfAllowed(hidden, true, "hidden");
        // isShownOrQueued covers both a visible snackbar and one that is waiting its turn.
        assertFalse(hidden.isShownOrQueued());

        Snackbar allowed = SnackbarHelper.createActionSnackbar(root, R.string.please_wait, R.string.sc_disable_hints_button_text, v -> { });
        SnackbarHelper.showSnackbarIfAllowed(allowed, true, "other");
        assertTrue(allowed.isShownOrQueued());
    }
}
