/*
 * Integer constants naming ad placements; the private constructor keeps the class from being
 * instantiated.
 */
package com.draderen.mclivinhooffline;

/**
 * Where in the app an interstitial would be shown.
 */
public final class AdPlacement {
    /** The offline album screens. */
    public static final int OFFLINE = 1;

    private AdPlacement() {
    }
}
