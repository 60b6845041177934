/*
 * Stand-in for ShowcaseConfig of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview), which is not served. Only the members the app calls.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings shared by the showcases of a sequence.
 */
public class ShowcaseConfig {

    /**
     * Delay before each showcase appears, ms.
     */
    public long delay;
    /**
     * Mask colour.
     */
    public int maskColor;
    /**
     * Text colour.
     */
    public int textColor;
}
