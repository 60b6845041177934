/*
 * Stand-in for IShowcaseListener of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview), which is not served.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Told when a showcase appears, goes away, or its "skip" button (hints off) is pressed.
 */
public interface IShowcaseListener {

    /**
     * The showcase is on screen.
     */
    void onShowcaseDisplayed(MaterialShowcaseView view);

    /**
     * The showcase was dismissed.
     */
    void onShowcaseDismissed(MaterialShowcaseView view);

    /**
     * The skip button was pressed (called before the showcase is dismissed).
     */
    void onShowcaseSkipped();
}
