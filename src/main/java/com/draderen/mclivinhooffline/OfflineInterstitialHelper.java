/*
 * Binds InterstitialHelperBase to the offline placement and answers each boolean hook with false,
 * so no interstitial is ever reported as allowed or loaded.
 */
package com.draderen.mclivinhooffline;

import android.app.Activity;

public final class OfflineInterstitialHelper
extends InterstitialHelperBase
{
    protected final int getPlacement() {
        return AdPlacement.OFFLINE;
    }

    protected final boolean isAdAllowed(Activity activity) {
        return false;
    }

    protected final boolean isAdLoaded(Activity activity) {
        return false;
    }

    /**
     * This class holds no fields, so there is nothing to clear.
     */
    protected final void reset() {
    }

    protected final boolean isPreloadEnabled() {
        return false;
    }

    protected final boolean isTestMode() {
        return false;
    }
}
