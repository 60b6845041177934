/*
 * Checks how AbstractConstructView reads its attributes and how setEnabled with a message changes
 * click handling. A TestActivity with an AppCompat theme hosts an ItemView built on
 * kit_construct_view, whose title and note come from the attributes. When the view is disabled
 * with a message, a click must show that message in a Snackbar instead of reaching the listener.
 * Enabling it again restores the listener, and a null message disables the view outright.
 */
package com.torlanex.kit.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torlanex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractConstructViewTest {

    public static class TestActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
            // theme for its views.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    static class ItemView extends AbstractConstructView {
        ItemView(Context context, AttributeSet attrs) {
            super(context, attrs, 0, 0, R.layout.kit_construct_view);
        }
    }

    @Test
    public void disabledWithMessageShowsItOnClickInsteadOfTheListener() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title_text, "Stealth mode")
                .addAttribute(R.attr.note_visibility, "visible")
                .build();
        ItemView view = new ItemView(activity, attrs);
        activity.setContentView(view);
        TextView title = view.findViewById(R.id.title);
        assertEquals("Stealth mode", title.getText().toString());
        // No summary attribute: the summary starts hidden, the note shows as the attribute says.
        assertEquals(View.GONE, view.findViewById(R.id.summary).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.note).getVisibility());

        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        view.setEnabled(false, "Premium only");
        // With a message, the view itself stays enabled so it still receives clicks. Only its
        // children, such as the title, are disabled.
        assertTrue(view.isEnabled());
        assertFalse(title.isEnabled());
        view.performClick();
        // Run the main looper's pending work so the Snackbar is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, clicks[0]);
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Premium only", message.getText().toString());

        view.setEnabled(true);
        view.performClick();
        assertEquals(1, clicks[0]);
        // The cast selects the String overload. With a null message, the view itself is really
        // disabled.
        view.setEnabled(false, (String) null);
        assertFalse(view.isEnabled());
    }
}
