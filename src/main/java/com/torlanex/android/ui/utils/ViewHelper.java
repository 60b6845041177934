package com.torlanex.android.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.torlanex.android.R;
import com.torlanex.android.function.ValueSupplier;
import com.torlanex.android.ui.PremiumPromoActivity;
import com.torlanex.android.ui.other.SwitchTextCellItem;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.kit.compatibility.CompatibilityChecks;

/**
 * This class contains utility methods related to the view (or view components) manipulation
 */
public final class ViewHelper {

    /**
     * Create the empty OnClickListener which opens PromoActivity.
     *
     * @return the empty OnClickListener which opens PromoActivity
     */
    public static View.OnClickListener getEmptyClickListener() {
        // Every click made through this listener opens the premium promo screen.
        return ViewHelper::openPremiumPromo;
    }

    /**
     * Updates SwitchText summary based on the number of items.
     *
     * @param context Application context
     * @param item Item to update
     * @param pluralsResourceId Plurals resource ID
     * @param zeroSummaryResourceId String resource for zero-items case
     * @param itemCount Count of items
     * @param isEnabled Checked state of the switch
     * @param useZeroSummaryWithSwitchOff true if zero-items summary should be shown when the switch is off
     */
    public static void updateSwitchSummary(Context context, SwitchTextCellItem item, int pluralsResourceId, int zeroSummaryResourceId, int itemCount, boolean isEnabled, boolean useZeroSummaryWithSwitchOff) {
        // A missing item or context leaves everything unchanged.
        if (item == null || context == null) {
            return;
        }
        // When the switch is off and this flag is set, the zero-items text is shown whatever the
        // count is.
        if (useZeroSummaryWithSwitchOff && !isEnabled) {
            item.setSummary(zeroSummaryResourceId);
        } else {
            item.setSummary(ThemeLocaleUtils.getPluralSummary(context, pluralsResourceId, zeroSummaryResourceId, itemCount));
        }
        // The checked state is applied after the summary.
        item.setCheckedQuietly(isEnabled);
    }

    /**
     * Returns color by attribute resource id
     *
     * @param context Application context
     * @param attrResId Attribute resource id
     * @return Application color
     */
    public static int resolveColorAttribute(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();
        // The attribute must refer to a color resource, because the color is read through
        // resourceId. If the theme does not define the attribute, white is returned.
        if (theme.resolveAttribute(attrResId, typedValue, true)) {
            return resources.getColor(typedValue.resourceId);
        }
        return Color.WHITE;
    }

    /**
     * Opens PremiumPromoActivity
     *
     * @param targetView The view that invoke this method
     */
    private static void openPremiumPromo(final View targetView) {
        PremiumPromoActivity.start(targetView.getContext());
    }

    /**
     * Sets up target view elevation
     *
     * @param scrollView Scrollable view
     * @param targetView View for elevation
     */
    public static void applyScrollElevation(View scrollView, View targetView) {
        setupScrollElevation(scrollView, targetView);
    }

    /**
     * Sets up scroll elevation.
     */
    private static void setupScrollElevation(View scrollView, View targetView) {
        // Elevation and outline APIs need Lollipop. On older versions nothing is changed.
        if (!CompatibilityChecks.isLollipopOrNewer()) {
            return;
        }
        // If the content fits without scrolling, there is no shadow and no scroll listener is
        // installed.
        if (!scrollView.canScrollVertically(1) && !scrollView.canScrollVertically(-1)) {
            targetView.setElevation(0);
            return;
        }
        final float elevation = scrollView.getContext().getResources().getDimension(R.dimen.toolbar_elevation);
        targetView.setElevation(elevation);

        targetView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(final View view, final Outline outline) {
                // The outline is a strip as tall as the elevation that lies just above the view's
                // top edge. Its alpha of 0.3 softens the cast shadow.
                outline.setRoundRect(0, -(int) view.getElevation(), view.getWidth(), 0, 0);
                outline.setAlpha(.3f);
            }
        });
        // Spot shadow colour can only be set from Pie.
        if (CompatibilityChecks.isAndroidPOrNewer()) {
            targetView.setOutlineSpotShadowColor(ViewHelper.resolveColorAttribute(targetView.getContext(),
                R.attr.defaultOutlineSpotShadowColor));
        }
        // A view that starts already scrolled to the bottom shows no shadow until the next scroll
        // event.
        if (!scrollView.canScrollVertically(1)) {
            targetView.setElevation(0);
        }
        // Only NestedScrollView and ScrollView get live updates, and only from Marshmallow, where
        // the scroll change listener exists. Other scroll views keep the elevation set above.
        if (!CompatibilityChecks.supportsScrollElevation()) {
            return;
        }
        if (scrollView instanceof NestedScrollView) {
            scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateNestedScrollElevation(targetView, elevation, v, x, y, oldX, oldY));
        } else if (scrollView instanceof ScrollView) {
            scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateScrollViewElevation(scrollView, targetView, elevation, v, x, y, oldX, oldY));
        }
    }

    private static void updateNestedScrollElevation(View targetView, float defaultElevation, View v, int x, int y, int oldX, int oldY) {
        NestedScrollView nv = ((NestedScrollView) v);
        View contentView = nv.getChildAt(0);
        //Scroll view content height - screen height + target view top padding = last scroll position
        if (y >= contentView.getMeasuredHeight() - v.getMeasuredHeight() + targetView.getPaddingTop()) {
            targetView.setElevation(0);
        } else {
            targetView.setElevation(defaultElevation);
        }
    }

    private static void updateScrollViewElevation(View scrollView, View targetView, float defaultElevation, View v, int x, int y, int oldX, int oldY) {
        ScrollView nv = ((ScrollView) v);
        View contentView = nv.getChildAt(0);
        // This uses an exact match on the bottom offset. A view that cannot scroll either way also
        // drops the shadow.
        if (y == contentView.getMeasuredHeight() - v.getMeasuredHeight() || (!scrollView.canScrollVertically(1) && !scrollView.canScrollVertically(-1))) {
            targetView.setElevation(0);
        } else {
            targetView.setElevation(defaultElevation);
        }
    }

    /**
     * Set enabled state for view recursively
     *
     * @param view Editable view
     * @param enabled true if view should be enabled and false otherwise
     */
    public static void setEnabledRecursive(ViewGroup view, boolean enabled) {
        // The group passed in is not changed itself, only its descendants. Nested groups are
        // enabled through setGroupEnabled, so recursion goes as deep as the view tree.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled((ViewGroup) child, enabled);
            }
        }
    }

    private static void setGroupEnabled(ViewGroup group, boolean enabled) {
        group.setEnabled(enabled);
        setEnabledRecursive(group, enabled);
    }

    /**
     * Draws underline on text view
     * @param textView TextView to be modified
     */
    public static void setUnderlined(TextView textView) {
        // The OR keeps any flags already set, such as strike-through.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
    }

    /**
     * Makes link to a URL on text.
     * @param text to be modified
     * @param html supplier of the HTML text
     */
    public static void setHtmlText(TextView text, ValueSupplier<String> html) {
        // The supplier is read once. Later changes to the text need another call.
        text.setText(Html.fromHtml(html.get()));
        text.setTransformationMethod(new CustomTabsTransformationMethod());
        // Without LinkMovementMethod the links are drawn but cannot be clicked.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Utility method for setting up premium item views
     */
    public static void setupPremiumItem(SwitchTextItem switchTextItem, View premiumButton, View premiumIconContainer, boolean isPremium) {
        // For premium users the listener is null, which replaces any promo listener set earlier on
        // the button.
        final View.OnClickListener listener = isPremium ? null : ViewHelper::openPremiumPromo;
        if (isPremium) {
            premiumIconContainer.setVisibility(View.GONE);
        } else {
            premiumIconContainer.setVisibility(View.VISIBLE);
        }
        premiumButton.setOnClickListener(listener);
        switchTextItem.setupPremium(isPremium);
    }
}
