package com.torlanex.android.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.torlanex.android.R;
import com.torlanex.android.onboarding.OnboardingState;

import java.util.HashSet;
import java.util.Set;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.e;
import uk.co.deanwild.materialshowcaseview.f;
import uk.co.deanwild.materialshowcaseview.g;
import uk.co.deanwild.materialshowcaseview.h;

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
    public static MaterialShowcaseView.a_2 showShowcase(final Activity activity, final View view, final int titleResId, final int contentResId, final String showcaseId) {
        MaterialShowcaseView.a_2 showcase = buildShowcase(activity, view, activity.getString(titleResId), activity.getString(contentResId), null, showcaseId);
        showcase.b = 0;
        return showcase;
    }

    @SuppressWarnings("ConstantConditions")
    private static MaterialShowcaseView.a_2 buildShowcase(final Activity activity, final View view, final String title, final String content, final String normalContent, final String showcaseId) {
        int primaryColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMaskColor);
        int textColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseTitleColor);
        int messageColor = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMessageColor);

        final MaterialShowcaseView.a_2 sb = new MaterialShowcaseView.a_2(activity)
                .a(view).c(title).d().b(textColor).a((CharSequence) content)
                .e().c(messageColor).b(activity.getString(R.string.sc_disable_hints_button_text))
                .b().c().j().g().a(primaryColor).a().f();

        // A null showcaseId is not passed to the builder, but the listener below still adds and
        // removes null in shownIds. HashSet allows one null entry.
        if (showcaseId != null) {
            sb.a(showcaseId);
        }
        if (OnboardingState.isEnabled(activity)) {
            sb.i();
        }
        sb.a(new e() {
            @Override
            public final void a(MaterialShowcaseView view) {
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
            public final void b(MaterialShowcaseView view) {
                shownIds.remove(showcaseId);

                if (!view.isSequence()) {
                    UiHelper.unlockOrientation(activity);
                }
            }

            @Override
            public final void a() {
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
    public static f buildSequenceShowcase(final Activity activity, final String id) {
        f sequence = new f(activity);
        sequence.c = true;
        sequence.a = new g(sequence.d, id);
        h config = new h();
        config.b = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMaskColor);
        config.d = ViewHelper.resolveColorAttribute(activity, R.attr.showcaseMessageColor);
        config.a = 750;
        sequence.e = config;

        sequence.f = new f.c() {
            @Override
            public final void a() {
                // Locks once when the sequence starts and unlocks once when it ends, mirroring the
                // single-showcase listener.
                shownIds.add(id);
                UiHelper.lockOrientation(activity);
            }

            @Override
            public final void b() {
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
        g.a(activity, false);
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
        return g.b(context)
                && !OnboardingState.isRunning()
                && !g.b(context, showcaseId)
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
    public static MaterialShowcaseView.a_2 showCompactShowcase(final Activity activity, final View view, final int titleResId, final int contentResId, final String showcaseId) {
        MaterialShowcaseView.a_2 builder = buildShowcase(activity, view, activity.getString(titleResId), activity.getString(contentResId), null, showcaseId);
        Resources r = activity.getResources();
        // Converts 16 dp to pixels. For example, density 2.0 gives 32 px and density 2.625 gives
        // 42 px, since the cast truncates.
        builder.c = (int) (16 * r.getDisplayMetrics().density);
        builder.b = 4;
        builder.a = false;

        return builder;
    }
}
