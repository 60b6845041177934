/*
 * Stand-in for MaterialShowcaseSequence of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview, an obfuscated fork of it), which is not served. The members the app
 * calls, plus addSequenceItem and start under the library's names.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows showcases one after another; a single-use sequence runs to its end once.
 */
public class f {

    /**
     * Preferences of a single-use sequence.
     */
    public g a;
    /**
     * true for a sequence that runs once.
     */
    public boolean c;
    public final Activity d;
    /**
     * Settings applied to every showcase of the sequence, or null.
     */
    public h e;
    /**
     * Told when the sequence starts and ends, or null.
     */
    public c f;

    private final List<MaterialShowcaseView.a_2> items = new ArrayList<>();
    private int next;

    public f(Activity activity) {
        d = activity;
    }

    public f addSequenceItem(MaterialShowcaseView.a_2 item) {
        items.add(item);
        return this;
    }

    /**
     * Shows the first showcase; a single-use sequence that ran before does nothing.
     */
    public void start() {
        if (c && a != null && a.hasFired()) {
            return;
        }
        if (f != null) {
            f.a();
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
            if (c && a != null) {
                a.setFired();
            }
            if (f != null) {
                f.b();
            }
            return;
        }
        MaterialShowcaseView view = items.get(next++).build();
        view.sequence = this;
        if (e != null) {
            view.apply(e);
        }
        view.show(d);
    }

    /**
     * Start and end of a sequence.
     */
    public interface c {

        void a();

        void b();
    }
}
