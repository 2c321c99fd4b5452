/*
 * Takes a one-time snapshot, at create, of the stored review flag, the start count and the store
 * address; the getters never read storage again. shouldShowRate combines the two stored values,
 * and getRateUrl hands back the address chosen for the build's store.
 */
package com.calnedor.peekaboo;

import android.content.Context;

/**
 * Decides whether the splash asks for a rating: from the fifth recorded start on, until the user
 * has tapped the prompt once.
 */
public class RateHelper {

    /**
     * Counts 0 to 4 show no prompt; 5 and above do, unless hasReviewed is set.
     */
    private static final int MIN_TIMES_STARTED = 5;

    private final boolean hasReviewed;
    private final int nrOfTimesStarted;
    private final String rateUrl;

    private RateHelper(boolean hasReviewed, int nrOfTimesStarted, String rateUrl) {
        this.hasReviewed = hasReviewed;
        this.nrOfTimesStarted = nrOfTimesStarted;
        this.rateUrl = rateUrl;
    }

    /**
     * Reads the stored review state and start counter, and the address of this app's page in the
     * store of the build.
     */
    public static RateHelper create(Context context) throws RateLoader.LoadException {
        try {
            // Values are read only here, so a review recorded later is not seen by this instance.
            return new RateHelper(AppPrefs.hasReviewed(context), AppPrefs.getNrOfTimesStarted(context),
                    buildRateUrl(context.getPackageName()));
        } catch (RuntimeException e) {
            throw new RateLoader.LoadException(e);
        }
    }

    /**
     * Same store addresses as the promotions build for other apps.
     */
    private static String buildRateUrl(String packageName) {
        // Every store other than AMAZON gets the market: address.
        if (AppPrefs.getStore() == AppPrefs.Store.AMAZON) {
            return "amzn://apps/android?p=" + packageName;
        } else {
            return "market://details?id=" + packageName;
        }
    }

    public boolean shouldShowRate() {
        return !hasReviewed && nrOfTimesStarted >= MIN_TIMES_STARTED;
    }

    public String getRateUrl() {
        return rateUrl;
    }
}
