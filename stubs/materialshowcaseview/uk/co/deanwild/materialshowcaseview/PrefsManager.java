/*
 * Stand-in for the showcase preferences (PrefsManager) of the materialshowcaseview library
 * (uk.co.deanwild:materialshowcaseview), which is not served. Only the members the app calls, plus
 * what the other stand-in classes need.
 */
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which showcases were shown (a single-use showcase shows once) and whether hints are
 * enabled at all.
 */
public class PrefsManager {

    private static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String KEY_ENABLED = "hints_enabled";
    private static final String KEY_FIRED = "fired_";

    private final Context context;
    private final String id;

    public PrefsManager(Context context, String id) {
        this.context = context.getApplicationContext();
        this.id = id;
    }

    boolean hasFired() {
        return hasFired(context, id);
    }

    void setFired() {
        prefs(context).edit().putBoolean(KEY_FIRED + id, true).apply();
    }

    /**
     * Enables or disables all hints.
     */
    public static void setHintsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * @return true unless hints were disabled
     */
    public static boolean areHintsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    /**
     * @return true when the single-use showcase with this id was shown already
     */
    public static boolean hasFired(Context context, String id) {
        return prefs(context).getBoolean(KEY_FIRED + id, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
