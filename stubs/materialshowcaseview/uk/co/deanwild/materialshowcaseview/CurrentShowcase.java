/*
 * Stand-in for the "showcase on screen" accessor of the materialshowcaseview library
 * (uk.co.deanwild:materialshowcaseview), which is not served.
 */
package uk.co.deanwild.materialshowcaseview;

import java.lang.ref.WeakReference;

/**
 * The showcase on screen, if any.
 */
public final class CurrentShowcase {

    private static WeakReference<MaterialShowcaseView> current = new WeakReference<>(null);

    private CurrentShowcase() {
    }

    /**
     * @return true while a showcase is on screen
     */
    public static boolean isShown() {
        return current.get() != null;
    }

    /**
     * Dismisses the showcase on screen, if any.
     */
    public static void dismiss() {
        MaterialShowcaseView view = current.get();
        if (view != null) {
            view.dismiss();
        }
    }

    static void set(MaterialShowcaseView view) {
        current = new WeakReference<>(view);
    }

    static void clear(MaterialShowcaseView view) {
        if (current.get() == view) {
            current = new WeakReference<>(null);
        }
    }
}
