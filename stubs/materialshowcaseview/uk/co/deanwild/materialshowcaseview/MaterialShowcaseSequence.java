/*
 * Stand-in for MaterialShowcaseSequence of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview), which is not served. The members the app calls, plus addSequenceItem and
 * start.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows showcases one after another; a single-use sequence runs to its end once.
 */
public class MaterialShowcaseSequence {

    /**
     * Preferences of a single-use sequence.
     */
    public PrefsManager prefsManager;
    /**
     * true for a sequence that runs once.
     */
    public boolean singleUse;
    public final Activity activity;
    /**
     * Settings applied to every showcase of the sequence, or null.
     */
    public ShowcaseConfig config;
    /**
     * Told when the sequence starts and ends, or null.
     */
    public SequenceListener sequenceListener;

    private final List<MaterialShowcaseView.Builder> items = new ArrayList<>();
    private int next;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView.Builder item) {
        items.add(item);
        return this;
    }

    /**
     * Shows the first showcase; a single-use sequence that ran before does nothing.
     */
    public void start() {
        if (singleUse && prefsManager != null && prefsManager.hasFired()) {
            return;
        }
        if (sequenceListener != null) {
            sequenceListener.onSequenceStarted();
        }
        next = 0;
        showNext(false);
    }

    /**
     * Called by a showcase of this sequence when it was dismissed.
     */
    void onDismissed(boolean skipped) {
        showNext(skipped);
    }

    private void showNext(boolean stop) {
        if (stop || next >= items.size()) {
            if (singleUse && prefsManager != null) {
                prefsManager.setFired();
            }
            if (sequenceListener != null) {
                sequenceListener.onSequenceFinished();
            }
            return;
        }
        MaterialShowcaseView view = items.get(next++).build();
        view.sequence = this;
        if (config != null) {
            view.apply(config);
        }
        view.show(activity);
    }

    /**
     * Start and end of a sequence.
     */
    public interface SequenceListener {

        void onSequenceStarted();

        void onSequenceFinished();
    }
}
