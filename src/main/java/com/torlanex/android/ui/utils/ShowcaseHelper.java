package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.torlanex.android.R;
import com.torlanex.android.onboarding.OnboardingState;

import java.util.HashSet;
import java.util.Set;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Helper for displaying showcases.
 */
public final class ShowcaseHelper {

    /**
     * Identifiers of the showcases that are currently displayed.
     */
    private static final Set<String> shownIds = new HashSet<>(1);

    /**
     * Builds a showcase.
     *
     * @param activity         Activity where the showcase should be displayed.
     * @param view             The view to show in the showcase.
     * @param titleResId       Title resource ID.
     * @param contentResId     Content resource ID.
     * @param showcaseId       Showcase ID.
     * @return Returns the instance of showcase.
     */
    public static MaterialShowcaseView.Builder showShowcase(final Activity activity, final View view, final int titleResId, final int contentResId, final String showcaseId) {
        MaterialShowcaseView.Builder showcase = buildShowcase(activity, view, activity.getString(titleResId), activity.getString(contentResId), null, showcaseId);
        showcase.skipButtonVisibility = View.VISIBLE;
        return showcase;
    }

    @SuppressWarnings("ConstantConditions")
    private static MaterialShowcaseView.Builder buildShowcase(final Activity activity, final View view, final String title, final String content, final String normalContent, final String showcaseId) {
        int primaryColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMaskColor);
        int textColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseTitleColor);
        int messageColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMessageColor);

        final MaterialShowcaseView.Builder sb = new MaterialShowcaseView.Builder(activity)
                .setTarget(view).setTitleText(title).withBoldTitle().setTitleTextColor(textColor)
                .setContentText(content).withCentredContentText().setContentTextColor(messageColor)
                .setSkipText(activity.getString(R.string.sc_disable_hints_button_text))
                .setDismissOnTouch(true).setDismissOnTargetTouch(true).setTargetTouchable(true)
                .withFadeIn().setMaskColour(primaryColor).withRectangleShape().renderOverNavigationBar();

        // A null showcaseId is not passed to the builder, but the listener below still adds and
        // removes null in shownIds. HashSet allows one null entry.
        if (showcaseId != null) {
            sb.singleUse(showcaseId);
        }
        if (OnboardingState.isEnabled(activity)) {
            sb.setDelay(750);
        }
        sb.setListener(new IShowcaseListener() {
            @Override
            public final void onShowcaseDisplayed(MaterialShowcaseView view) {
                // Adding on show and removing on dismiss keeps shownIds equal to the showcases
                // currently on screen. shouldShowShowcase relies on this to avoid showing one id
                // twice.
                shownIds.add(showcaseId);

                // Showcases inside a sequence are skipped here, because the sequence listener in
                // buildSequenceShowcase locks and unlocks orientation once for the whole run.
                // Doing it here too would pair the calls twice.
                if (!view.isSequence()) {
                    UiHelper.lockOrientation(activity);
                }
            }

            @Override
            public final void onShowcaseDismissed(MaterialShowcaseView view) {
                shownIds.remove(showcaseId);

                if (!view.isSequence()) {
                    UiHelper.unlockOrientation(activity);
                }
            }

            @Override
            public final void onShowcaseSkipped() {
                resetShowcases(activity);
            }
        });
        return sb;
    }


    /**
     * Builds sequence of showcases.
     *
     * @param activity Activity.
     * @param id       ID.
     * @return Returns the sequence of showcases.
     */
    @SuppressWarnings("ConstantConditions")
    public static MaterialShowcaseSequence buildSequenceShowcase(final Activity activity, final String id) {
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity);
        sequence.singleUse = true;
        sequence.prefsManager = new PrefsManager(sequence.activity, id);
        ShowcaseConfig config = new ShowcaseConfig();
        config.maskColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMaskColor);
        config.textColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMessageColor);
        config.delay = 750;
        sequence.config = config;

        sequence.sequenceListener = new MaterialShowcaseSequence.SequenceListener() {
            @Override
            public final void onSequenceStarted() {
                // Locks once when the sequence starts and unlocks once when it ends, mirroring the
                // single-showcase listener.
                shownIds.add(id);
                UiHelper.lockOrientation(activity);
            }

            @Override
            public final void onSequenceFinished() {
                shownIds.remove(id);
                UiHelper.unlockOrientation(activity);
            }
        };

        return sequence;
    }

    /**
     * Resets showcases.
     *
     * @param activity Activity.
     */
    public static void resetShowcases(final Context activity) {
        PrefsManager.setHintsEnabled(activity, false);
    }

    /**
     * Check if the showcase with the specified identifier should be displayed.
     *
     * @param context  Context.
     * @param showcaseId Showcase identifier.
     * @return Returns true, if showcase with specified identifier should be displayed, otherwise, returns false.
     */
    public static boolean shouldShowShowcase(final Context context, final String showcaseId) {
        // All four checks must pass. The last one blocks an id that is on screen right now, even
        // when the other checks allow it.
        return PrefsManager.areHintsEnabled(context)
                && !OnboardingState.isRunning()
                && !PrefsManager.hasFired(context, showcaseId)
                && !shownIds.contains(showcaseId);
    }

    /**
     * Builds the compact showcase.
     *
     * @param activity         Activity where the showcase should be displayed.
     * @param view             The view to show in the showcase.
     * @param titleResId       Title resource ID.
     * @param contentResId     Content resource ID.
     * @param showcaseId       Showcase ID.
     * @return Returns the instance of compact showcase.
     */
    public static MaterialShowcaseView.Builder showCompactShowcase(final Activity activity, final View view, final int titleResId, final int contentResId, final String showcaseId) {
        MaterialShowcaseView.Builder builder = buildShowcase(activity, view, activity.getString(titleResId), activity.getString(contentResId), null, showcaseId);
        Resources r = activity.getResources();
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px and density 2.625 gives
        // 42 px, since the cast truncates.
        builder.shapePadding = (int) (16 * r.getDisplayMetrics().density);
        builder.skipButtonVisibility = View.INVISIBLE;
        builder.showTitle = false;

        return builder;
    }
}
