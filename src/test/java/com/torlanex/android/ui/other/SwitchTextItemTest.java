/*
 * Checks how SwitchTextItem handles a tap on the row. A tap toggles the inner switch and fires the
 * listener once per change, while setCheckedQuietly changes the switch without firing it. While
 * premium is off, a tap calls the colour-marker click handler instead of toggling.
 */
package com.torlanex.android.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torlanex.android.R;
import com.torlanex.android.ui.PremiumPromoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchTextItemTest {

    @Test
    public void rowTapTogglesSwitchAndTellsListenerOnce() {
        SwitchTextItem item = inflate();
        List<Boolean> changes = new ArrayList<>();
        // The listener records each isChecked value it receives, in order.
        item.setOnCheckedChangeListener((button, isChecked) -> changes.add(isChecked));

        item.performClick();
        assertTrue(item.isChecked());
        assertTrue(item.getSwitchView().isChecked());
        item.performClick();
        assertFalse(item.isChecked());

        // setCheckedQuietly must not fire the listener, so changes is still [true, false]
        // afterwards.
        item.setCheckedQuietly(true);
        assertTrue(item.getSwitchView().isChecked());
        assertEquals(List.of(true, false), changes);
    }

    @Test
    public void withoutPremiumTheTapGoesToThePromo() {
        SwitchTextItem item = inflate();
        List<Boolean> changes = new ArrayList<>();
        int[] promoTaps = {0};
        item.setOnCheckedChangeListener((button, isChecked) -> changes.add(isChecked));
        // The marker handler counts taps in a one-element array, because a lambda can only capture
        // effectively final locals.
        item.setupColorMarker("premium", v -> promoTaps[0]++);
        item.setupPremium(false);

        // With premium off, the tap goes to the marker handler: one tap is counted, the switch
        // stays off, and the listener is not called.
        item.performClick();
        assertEquals(1, promoTaps[0]);
        assertFalse(item.isChecked());
        assertTrue(changes.isEmpty());

        // Once premium is on, the same tap toggles the switch, and the marker count stays at 1.
        item.setupPremium(true);
        item.performClick();
        assertTrue(item.isChecked());
        assertEquals(1, promoTaps[0]);
    }

    private static SwitchTextItem inflate() {
        Activity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        SwitchTextItem item = new SwitchTextItem(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textTitle, "Title").build());
        // onFinishInflate is called by hand because no inflater runs for an item built in code.
        item.onFinishInflate();
        return item;
    }
}
