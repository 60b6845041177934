package com.torlanex.android.ui.utils;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Shows the links of a text as before but opens them in a Custom Tab through
 * {@link NavigationHelper#openUrl} instead of handing them to the browser.
 */
public class CustomTabsTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (!(source instanceof Spanned)) {
            return source;
        }
        // The spans are swapped on the TextView's own text, where LinkMovementMethod reads a tap.
        Spannable text = source instanceof Spannable ? (Spannable) source : new SpannableString(source);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new CustomTabsSpan(span.getURL()), start, end, flags);
        }
        return text;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus does not change the links.
    }

    /**
     * A link that opens its address in a Custom Tab.
     */
    private static final class CustomTabsSpan extends URLSpan {

        CustomTabsSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(@NonNull View widget) {
            NavigationHelper.openUrl(widget.getContext(), getURL());
        }
    }
}
