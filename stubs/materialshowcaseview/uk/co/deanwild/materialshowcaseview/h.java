/*
 * Stand-in for ShowcaseConfig of the materialshowcaseview library (uk.co.deanwild:
 * materialshowcaseview, an obfuscated fork of it), which is not served. Only the members the app
 * calls.
 */
package uk.co.deanwild.materialshowcaseview;

/**
 * Settings shared by the showcases of a sequence.
 */
public class h {

    /**
     * Delay before each showcase appears, ms.
     */
    public long a;
    /**
     * Mask colour.
     */
    public int b;
    /**
     * Text colour.
     */
    public int d;
}
