package com.calnedor.peekaboo;

import android.content.Context;

/**
 * Reads what the rate prompt decides on: the stored review state and start counter, and the
 * address of this app's page in the store of the build.
 */
public class RateLoader {

    /**
     * The stored state could not be read, for example a value stored under another type.
     */
    public static class LoadException extends Exception {

        public LoadException(Throwable cause) {
            super(cause);
        }
    }

    public static RateHelper load(Context context) throws LoadException {
        try {
            return new RateHelper(AppPrefs.hasReviewed(context), AppPrefs.getNrOfTimesStarted(context),
                    buildRateUrl(context.getPackageName()));
        } catch (RuntimeException e) {
            throw new LoadException(e);
        }
    }

    /**
     * Same store addresses as the promotions build for other apps.
     */
    private static String buildRateUrl(String packageName) {
        if (AppPrefs.getStore() == AppPrefs.Store.AMAZON) {
            return "amzn://apps/android?p=" + packageName;
        } else {
            return "market://details?id=" + packageName;
        }
    }
}
