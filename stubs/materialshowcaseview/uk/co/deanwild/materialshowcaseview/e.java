/*
 * Stand-in for IShowcaseListener of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview, an obfuscated fork of it), which is not served.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Told when a showcase appears, goes away, or its "skip" button (hints off) is pressed.
 */
public interface e {

    /**
     * The showcase is on screen.
     */
    void a(MaterialShowcaseView view);

    /**
     * The showcase was dismissed.
     */
    void b(MaterialShowcaseView view);

    /**
     * The skip button was pressed (called before the showcase is dismissed).
     */
    void a();
}
