/*
 * Checks that an EditableItem built from an attribute set enforces its maxLength on text set in
 * code. It also checks that the item shows, swaps and clears its error text. The item is
 * constructed directly under Robolectric, with a live activity as its context.
 */
package com.torlanex.android.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;

import com.torlanex.android.R;
import com.torlanex.android.ui.PremiumPromoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditableItemTest {

    @Test
    public void lengthLimitAndErrorLine() {
        Activity activity = Robolectric.buildActivity(PremiumPromoActivity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.textError, "Too short")
                .addAttribute(android.R.attr.maxLength, "4")
                .build();
        // Built in code: the views are bound without onFinishInflate.
        EditableItem item = new EditableItem(activity, attrs);

        item.setText("abcdef");
        // With maxLength 4, the six characters "abcdef" are cut to "abcd".
        assertEquals("abcd", item.getText().toString());

        assertFalse(item.isErrorVisible());
        // The error text is null before showError, even though textError was given in the
        // attributes.
        assertNull(item.getTextError());
        item.showError();
        assertTrue(item.isErrorVisible());
        assertEquals("Too short", item.getTextError());

        // An error text set by resource id replaces the one from the attributes at the next
        // showError.
        item.setErrorText(R.string.please_wait);
        item.showError();
        assertEquals(activity.getString(R.string.please_wait), item.getTextError());

        // After hideError, getTextError is null again.
        item.hideError();
        assertNull(item.getTextError());
    }
}
