package com.torlanex.android.ui.utils;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Helper for displaying snackbar.
 */
public final class SnackbarHelper {

    /**
     * Creates an instance of the snackbar.
     *
     * @param view      The view to find a parent from.
     * @param text      The text to show.
     * @param duration  How long to display the message. Either {@link Snackbar#LENGTH_SHORT}, {@link Snackbar#LENGTH_LONG} or a custom duration in milliseconds.
     * @param colorRes  Snackbar background color resource ID.
     * @return Returns the instance of snackbar.
     */
    private static Snackbar createSnackbar(final View view, final String text, final int duration, final int colorRes) {
        final Snackbar snackbar = Snackbar.make(view, text, duration);

        final View sbView = snackbar.getView();

        // Any negative colorRes, for example the -1 used by showLongMessage, selects the theme's
        // snackbarBackground attribute. Otherwise the color resource is used as given.
        if (colorRes < 0) {
            sbView.setBackgroundColor(ViewHelper.resolveColorAttribute(view.getContext(), R.attr.snackbarBackground));
        } else {
            sbView.setBackgroundColor(view.getResources().getColor(colorRes));
        }

        // These IDs come from the Material snackbar layout. If either view is missing,
        // findViewById returns null and the following call throws.
        final TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setAllCaps(false);
        textView.setTextColor(view.getResources().getColor(R.color.lightGrayColor));
        // Allows the message up to three lines before it is cut off.
        textView.setMaxLines(3);

        // The text stays reachable by keyboard and accessibility focus, but a tap does not move
        // focus to it, so the first tap is not spent on focusing.
        styleSnackbarText(textView);

        final TextView button = sbView.findViewById(com.google.android.material.R.id.snackbar_action);
        button.setTextColor(view.getResources().getColor(R.color.lightGrayColor));
        button.setAllCaps(false);

        styleSnackbarText(button);

        return snackbar;
    }

    /**
     * Creates an instance of the snackbar.
     *
     * @param view         The view to find a parent from.
     * @param text         The text to show.
     * @param colorRes     Snackbar background color resource ID.
     * @param drawableRes  Snackbar compound drawable resource ID. <code>0</code> will remove the drawables if they are set or do nothing.
     * @param isSwipeDismiss Is the Snackbar should support swiping and dismissing.
     * @param swipeCallback Callback for swiping the Snackbar.
     * @param onClickListener Optional callback for handling taps on the Snackbar.
     * @return Returns the instance of snackbar.
     */
    @SuppressWarnings("SameParameterValue")
    public static Snackbar createSnackbarWithOptions(final View view, final String text, final int colorRes, final int drawableRes, final boolean isSwipeDismiss, final SwipeCallback swipeCallback, final View.OnClickListener onClickListener) {
        // An indefinite snackbar stays until it is dismissed by code, by its action or by a swipe.
        final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);

        final View sbView = snackbar.getView();

        if (colorRes < 0) {
            sbView.setBackgroundColor(ViewHelper.resolveColorAttribute(view.getContext(), R.attr.snackbarBackground));
        } else {
            sbView.setBackgroundColor(view.getResources().getColor(colorRes));
        }

        final TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setAllCaps(false);
        textView.setTextColor(view.getResources().getColor(R.color.lightGrayColor));
        textView.setMaxLines(3);
        // A null listener clears any click handler on the text.
        textView.setOnClickListener(onClickListener);

        styleSnackbarText(textView);

        // Setup icon.
        if (drawableRes != 0) {
            final Resources r = view.getContext().getResources();
            // The relative variant puts the icon at the start side, so it follows right-to-left
            // layouts.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
            textView.setCompoundDrawablePadding((int) r.getDimension(R.dimen.indent_normal));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // setPadding sets the left edge, not the start edge. Only that edge is reduced to
            // indent_quarter, and the other edges keep their current padding.
            textView.setPadding((int) r.getDimension(R.dimen.indent_quarter), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
        }

        // Setup swipe to dismiss.
        if (isSwipeDismiss) {
            // Swipes are detected only on the message text, not on the action button. With a null
            // swipeCallback the listener keeps its own default.
            final SwipeDismissListener swipeDismissListener = new SwipeDismissListener(snackbar);
            if (swipeCallback != null) {
                swipeDismissListener.swipeCallback = swipeCallback;
            }
            textView.setOnTouchListener(swipeDismissListener);
        }

        final TextView button = sbView.findViewById(com.google.android.material.R.id.snackbar_action);
        button.setTextColor(view.getResources().getColor(R.color.lightGrayColor));
        // Here the action caption is upper-cased, unlike the snackbars from createSnackbar.
        button.setAllCaps(true);

        styleSnackbarText(button);

        return snackbar;
    }

    /**
     * Displays short show message.
     *
     * @param view  The view to find a parent from.
     * @param text  Message text resource ID.
     */
    public static void showShortMessage(final View view, final int text) {
        showShortText(view, view.getContext().getString(text));
    }

    /**
     * Displays an action show message.
     *
     * @param view             The view to find a parent from.
     * @param text             The text to show.
     * @param buttonCaption    Text to display in the action button.
     * @param listener         Callback to be invoked when the action button is clicked.
     */
    public static void showActionMessage(final View view, final int text, final int buttonCaption,
                                             final View.OnClickListener listener) {
        final String message = view.getResources().getString(text);
        final String caption = view.getResources().getString(buttonCaption);

        final Snackbar snackbar = createSnackbar(view, message, Snackbar.LENGTH_LONG, R.color.orange);
        snackbar.setAction(caption, listener);

        snackbar.show();
    }

    /**
     * Displays long text message.
     *
     * @param view    The view to find a parent from.
     * @param message The text to show.
     */
    public static void showLongMessage(final View view, final String message) {
        // -1 selects the theme background instead of the orange used by the other show methods.
        createSnackbar(view, message, Snackbar.LENGTH_LONG, -1).show();
    }

    /**
     * Makes the view focusable, but not focused on touch.
     *
     * @param textView Text view.
     */
    private static void styleSnackbarText(final TextView textView) {
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(false);
    }

    /**
     * Check if a snackbar is allowed to be displayed by user.
     *
     * @param snackbar      The snackbar object.
     * @param canBeShown    Indicates whether the snackbar may be shown.
     * @param id            ID of snackbar.
     */
    public static void showSnackbarIfAllowed(final Snackbar snackbar, final boolean canBeShown, final String id) {

        // Ids the user has hidden are checked before canBeShown, so they are dismissed even when
        // canBeShown is true. A null id skips this check.
        if (id != null && AppComponents.getInstance(snackbar.getContext()).preferencesService.getForeverDismissedSnacks().contains(id)) {
            // dismiss also removes a snackbar that is already on screen, not just one that has not
            // been shown yet.
            snackbar.dismiss();
            return;
        }

        if (canBeShown) {
            snackbar.show();
        } else {
            snackbar.dismiss();
        }
    }

    /**
     * Create snackbar with action button.
     *
     * @param view             The view to find a parent from.
     * @param message          Message resource ID.
     * @param caption          Caption resource ID.
     * @param listener         Click listener.
     * @return Returns action snackbar.
     */
    public static Snackbar createActionSnackbar(final View view, final int message, final int caption,
                                         final View.OnClickListener listener) {
        final Snackbar snackbar = createSnackbar(view, view.getResources().getString(message), Snackbar.LENGTH_INDEFINITE, R.color.orange);
        // This setAction overload takes the caption's resource ID directly.
        snackbar.setAction(caption, listener);
        return snackbar;
    }

    /**
     * Displays indefinite text message.
     *
     * @param view    The view to find a parent from.
     * @param message Message resource ID.
     */
    public static void showIndefiniteMessage(final View view, final int message) {
        // A null view is ignored here, while the other show methods dereference view right away.
        if (view != null) {
            showIndefiniteText(view, view.getResources().getString(message));
        }
    }

    private static void showShortText(final View view, final String text) {
        createSnackbar(view, text, Snackbar.LENGTH_SHORT, R.color.orange).show();
    }

    /**
     * Displays long text message.
     *
     * @param view    The view to find a parent from.
     * @param message Message resource ID.
     */
    public static void showLongMessageResource(final View view, final int message) {
        showLongMessage(view, view.getResources().getString(message));
    }

    private static void showIndefiniteText(final View view, final String message) {
        createSnackbar(view, message, Snackbar.LENGTH_INDEFINITE, R.color.orange).show();
    }
}
