package com.calnedor.peekaboo;

import android.content.Context;

/**
 * Decides whether the splash asks for a rating: from the fifth recorded start on, until the user
 * has tapped the prompt once.
 */
public class RateHelper {

    private static final int MIN_TIMES_STARTED = 5;

    private final boolean hasReviewed;
    private final int nrOfTimesStarted;
    private final String rateUrl;

    RateHelper(boolean hasReviewed, int nrOfTimesStarted, String rateUrl) {
        this.hasReviewed = hasReviewed;
        this.nrOfTimesStarted = nrOfTimesStarted;
        this.rateUrl = rateUrl;
    }

    public static RateHelper create(Context context) throws RateLoader.LoadException {
        return RateLoader.load(context);
    }

    public boolean shouldShowRate() {
        return !hasReviewed && nrOfTimesStarted >= MIN_TIMES_STARTED;
    }

    public String getRateUrl() {
        return rateUrl;
    }
}
