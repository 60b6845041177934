/*
 * Tests StealthModeActivity with and without premium, which the test stores directly. Without
 * premium, a tap on the switch opens PremiumPromoActivity and the options stay disabled. With
 * premium, the CUSTOM level shows the options. Each one is turned on, the value dialogs accept or
 * refuse input, and a freshly built activity reads everything back. A third test shows that the
 * strip-tracking switch toggles filter 17 together with the privacy group and is hidden when no
 * filter 17 is stored.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;
import com.torlanex.android.model.filters.Filter;
import com.torlanex.android.model.filters.FilterGroup;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.other.SwitchTextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.EnumSet;

/**
 * Stealth mode behind its premium gate: without premium the switch stays off; with premium (set
 * by the test) options and values are saved, kept across a restart, and bad values are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class StealthModeActivityTest {

    /**
     * These 13 switches are clicked in order and checked again after the restart.
     */
    private static final int[] OPTIONS = {R.id.hide_search_queries, R.id.send_do_not_track_header,
            R.id.third_party_cookies, R.id.first_party_cookies, R.id.disable_cache_third_party_requests,
            R.id.disable_authorization_third_party_requests, R.id.block_webrtc, R.id.block_push_api,
            R.id.block_location, R.id.hide_referer, R.id.hide_user_agent, R.id.hide_ip_address,
            R.id.remove_x_client_data_header};

    private final PreferencesService preferences = AppComponents.getInstance(RuntimeEnvironment.getApplication()).preferencesService;

    @Test
    public void withoutPremiumTheSwitchStaysOffAndTapsOpenThePromo() {
        StealthModeActivity activity = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        // Without premium the warning is shown, and the action bar carries the screen title.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_warning).getVisibility());
        assertEquals(activity.getString(R.string.stealth_mode_title), activity.getSupportActionBar().getTitle().toString());

        SwitchTextItem switchItem = activity.findViewById(R.id.switch_layout);
        // The tap is refused: the switch stays off, nothing is stored, and the promo screen is
        // started.
        switchItem.performClick();
        assertFalse(switchItem.isChecked());
        assertFalse(preferences.isStealthModeEnabled());
        Intent promo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumPromoActivity.class.getName(), promo.getComponent().getClassName());

        // A stored "on" does not count without premium.
        preferences.setStealthModeEnabled(true);
        activity = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        assertFalse(((SwitchTextItem) activity.findViewById(R.id.switch_layout)).isChecked());
        // Even with the stored flag on, the options stay disabled.
        assertFalse(activity.findViewById(R.id.hide_search_queries).isEnabled());
    }

    @Test
    public void withPremiumOptionsAndValuesAreSavedAndKept() {
        preferences.setPremium(true);
        StealthModeActivity activity = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.premium_warning).getVisibility());
        // Custom settings stay hidden until the CUSTOM level is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.custom_settings).getVisibility());

        activity.findViewById(R.id.switch_layout).performClick();
        assertTrue(preferences.isStealthModeEnabled());
        RecyclerView levels = activity.findViewById(R.id.levels_list);
        // The RecyclerView gets an exact width of 1080 and an unbounded height, then a layout
        // pass, so its view holders exist. findViewHolderForAdapterPosition finds only rows that
        // have been laid out.
        levels.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        levels.layout(0, 0, 1080, levels.getMeasuredHeight());
        levels.findViewHolderForAdapterPosition(StealthModeProtectionLevel.CUSTOM.ordinal()).itemView.performClick();
        assertEquals(StealthModeProtectionLevel.CUSTOM, preferences.getStealthModeProtectionLevel());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_settings).getVisibility());

        // With stealth mode on, every option is enabled, and each click turns it on, as the
        // restart check confirms.
        for (int id : OPTIONS) {
            assertTrue(activity.findViewById(id).isEnabled());
            activity.findViewById(id).performClick();
        }
        assertTrue(preferences.isHideSearchQuery() && preferences.isBlockWebRtc() && preferences.isHideIpAddress());

        // Bad values are refused with the field's error and the dialog stays open.
        assertFalse(enterValue(activity, R.id.custom_referer, "not a referer"));
        assertFalse(enterValue(activity, R.id.custom_ip_address, "300.1.2.3"));
        assertFalse(enterValue(activity, R.id.third_party_cookies_value, "-5"));
        assertTrue(enterValue(activity, R.id.custom_referer, "https://example.org/"));
        // An IPv6 address is accepted as well as an IPv4 one.
        assertTrue(enterValue(activity, R.id.custom_ip_address, "2001:db8::1"));
        assertTrue(enterValue(activity, R.id.custom_user_agent, "TestAgent/1.0"));
        assertTrue(enterValue(activity, R.id.third_party_cookies_value, "15"));
        assertEquals("https://example.org/", preferences.getReferer());
        assertEquals(15, preferences.getThirdPartyCookieValue());

        // A new activity reads every value back from the preferences.
        StealthModeActivity restarted = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        assertTrue(((SwitchTextItem) restarted.findViewById(R.id.switch_layout)).isChecked());
        for (int id : OPTIONS) {
            assertTrue(((SwitchTextItem) restarted.findViewById(id)).isChecked());
        }
        assertEquals(restarted.getString(R.string.custom_ip_address_summary, "2001:db8::1"), summary(restarted, R.id.custom_ip_address));
        assertEquals(restarted.getString(R.string.custom_user_agent_summary, "TestAgent/1.0"), summary(restarted, R.id.custom_user_agent));
        assertEquals(restarted.getString(R.string.third_party_cookies_value_summary, 15), summary(restarted, R.id.third_party_cookies_value));
        // The first-party value is never entered, so its summary shows whatever value the
        // preferences hold.
        assertEquals(restarted.getString(R.string.first_party_cookies_value_summary, preferences.getFirstPartyCookieValue()),
                summary(restarted, R.id.first_party_cookies_value));
    }

    @Test
    public void stripTrackingTogglesFilter17AndThePrivacyGroup() {
        preferences.setPremium(true);
        preferences.setStealthModeEnabled(true);
        preferences.setStealthModeProtectionLevel(StealthModeProtectionLevel.CUSTOM);
        // A fresh install: the database the start opens stores the preset filters.
        AppComponents.getInstance(RuntimeEnvironment.getApplication()).databaseHelper.getWritableDatabase();
        // Starting with no enabled groups shows that the switch adds PRIVACY and then removes it
        // again.
        preferences.setEnabledFilterGroups(Collections.emptySet());
        StealthModeActivity activity = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        View strip = activity.findViewById(R.id.strip_tracking_parameters);
        assertEquals(View.VISIBLE, strip.getVisibility());

        // The first tap enables filter 17 and the privacy group, and the second disables both.
        strip.performClick();
        assertTrue(AppComponents.getInstance(activity).filterGroupService.getFilterById(17).isEnabled());
        assertEquals(EnumSet.of(FilterGroup.PRIVACY), preferences.getEnabledFilterGroups());
        strip.performClick();
        assertFalse(AppComponents.getInstance(activity).filterGroupService.getFilterById(17).isEnabled());
        assertTrue(preferences.getEnabledFilterGroups().isEmpty());

        // Without filter 17 the switch is hidden.
        preferences.setFilters(Collections.singletonList(filter(3)));
        activity = Robolectric.buildActivity(StealthModeActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.strip_tracking_parameters).getVisibility());
    }

    /**
     * Opens the value dialog of the item, enters the text and presses OK.
     *
     * @return true when the dialog took the value and closed
     */
    private static boolean enterValue(StealthModeActivity activity, int itemId, String text) {
        // Clicking the item opens its value dialog, and the latest dialog is taken to be that one.
        activity.findViewById(itemId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditableItem input = dialog.findViewById(R.id.new_item);
        input.setText(text);
        dialog.findViewById(R.id.positive_button).performClick();
        // Idling the looper lets a dismissal that has been posted take effect before isShowing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        if (dialog.isShowing()) {
            assertNotNull(input.getTextError());
            // A refused dialog is dismissed so the next call's getLatestDialog returns the new
            // dialog.
            dialog.dismiss();
            return false;
        }
        return true;
    }

    private static String summary(StealthModeActivity activity, int itemId) {
        return ((TextView) activity.findViewById(itemId).findViewById(R.id.summary)).getText().toString();
    }

    /**
     * Only the id and the privacy group are set on the filter.
     */
    private static Filter filter(int id) {
        Filter filter = new Filter();
        filter.setFilterId(id);
        filter.setGroup(FilterGroup.PRIVACY);
        return filter;
    }
}
