/*
 * Leaves the ad decision to subclasses through two checks, combined in a final method so that
 * subclasses cannot change how they combine.
 */
package com.draderen.mclivinhooffline;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial helper: the network itself is not rebuilt here, so
 * no ad is ever loaded or drawn. A placement answers whether an ad is allowed and loaded; only
 * then would one be shown.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isAdAllowed(Activity activity);

    protected abstract boolean isAdLoaded(Activity activity);

    /**
     * Shows the loaded interstitial when the placement allows it, and says whether it did.
     */
    public final boolean showInterstitial(Activity activity) {
        // && short-circuits, so isAdLoaded is not asked when the placement disallows an ad; the
        // result is true only when both checks are true.
        return isAdAllowed(activity) && isAdLoaded(activity);
    }
}
