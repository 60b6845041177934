/*
 * Tests the launcher. Tapping the protection switch starts LocalVpnService from a background
 * thread, and the "on" status reaches the screen through the main looper, so both are polled. The
 * theme stored in the default preferences is read when the activity is created and changes the
 * resolved colorPrimary.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torlanex.android.R;
import com.torlanex.android.filtering.api.LocalVpnService;
import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The launcher's protection switch, and the stored theme applied to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void switchStartsProtectionAndShowsItsStatus() throws Exception {
        // With prepare returning null, no VPN consent screen blocks the start.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.protection_status);
        assertEquals(activity.getString(R.string.protection_status_off), status.getText().toString());

        // The start happens on another thread, so the started service is polled up to 100 times 50
        // ms.
        activity.findViewById(R.id.protection_switch).performClick();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(LocalVpnService.class.getName(), started.getComponent().getClassName());
        // The status event comes from the background start and is shown on the main thread
        String on = activity.getString(R.string.protection_status_on);
        // contentEquals compares the status CharSequence without converting it. Idling the looper
        // lets the posted status update run.
        for (int i = 0; i < 100 && !on.contentEquals(status.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(on, status.getText().toString());
    }

    @Test
    public void storedDarkThemeIsApplied() {
        // The theme is stored as the enum ordinal under KEY_THEME before the activity exists,
        // because it is applied at creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PreferencesService.Options.KEY_THEME.toString(), Theme.DARK.ordinal()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under the dark theme the colorPrimary attribute resolves to the colorPrimaryDark color
        // resource.
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark),
                ThemeLocaleUtils.getThemeAttrData(activity, R.attr.colorPrimary));
        assertTrue(activity.getSupportActionBar() != null);
    }
}
