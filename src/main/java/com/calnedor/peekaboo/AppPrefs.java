/*
 * Reads and writes the app's persistent settings in one private SharedPreferences file whose name
 * starts with the store prefix. The settings are launch and review counters, first-reward flags,
 * the chosen language, a global purchase flag with its date, and one boolean per Category. Every
 * getter opens the file through getPreferences and returns a fixed default when a key is absent,
 * and every setter commits synchronously. Product sets are not stored as sets; they are derived
 * from the purchase flag and the Category fields showsAnswer and hasPreview. resetPreferences
 * wipes all keys on first run or on request.
 */
package com.calnedor.peekaboo;

import android.content.Context;
import android.content.SharedPreferences;

import app.animation.Category;
import app.animation.Language;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Application preferences and related utility methods.
 */
public class AppPrefs {

    /**
     * Fixed at compile time. It selects both the preferences file name prefix and, through
     * getStore, which Promotion subclass PromotionHelper builds.
     */
    private static final Store store = Store.GOOGLE_PLAY;

    public enum Store {

        GOOGLE_PLAY("google"),
        AMAZON("amazon");

        public final String prefix;

        Store(String prefix) {
            this.prefix = prefix;
        }
    }

    public static Store getStore() {
        return store;
    }

    public static SharedPreferences getPreferences(Context context) {
        // Prefixing the file name keeps settings for different store builds in separate files;
        // with GOOGLE_PLAY the name is "google" followed by the preference_file_key string.
        return context.getSharedPreferences(store.prefix + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static int getNrOfReviewShowed(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return  sharedPref.getInt("nrOfReviewShowed", 0 );
    }

    public static boolean isFirstRewardEver(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        // An absent key reads as true, so a fresh install reports the first reward as unused;
        // resetFirstReward writes true back.
        return  sharedPref.getBoolean("firstRewardEver", true);
    }

    public static boolean isFirstBarnRewardEver(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return  sharedPref.getBoolean("firstBarnRewardEver", true);
    }

    public static void unlockAllProducts(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes true for every category key except those with showsAnswer set, in one editor and
        // one commit. The global purchase flag is left unchanged, so getPurchasedProducts still
        // returns the defaults until setPurchased(true) is also called.
        for( Category cat : Category.values() ) {
            if( !cat.showsAnswer ) {
                editor.putBoolean(cat.key, true);
            }
        }
        editor.commit();
    }

    public static Set<Category> getUnlockedProducts(Context context) {
        Set<Category> cats;

        // Per-category flags are not read here: a purchase unlocks every category without
        // showsAnswer, otherwise only the preview defaults are returned.
        if (isPurchased(context)) {
            cats = new HashSet<>();
            for( Category cat : Category.values() ) {
                if( cat.showsAnswer == false ) {
                    cats.add(cat);
                }
            }
        }
        else {
            cats = getDefaultProducts();
        }

        return cats;
    }

    public static Set<Category> getPurchasedProducts(Context context) {
        Set<Category> cats = new HashSet<>();

        if (isPurchased(context)) {
            SharedPreferences sharedPref = getPreferences(context);
            for( Category cat : Category.values() ) {
                if (sharedPref.getBoolean(cat.key, false)) {
                    // showsAnswer categories are excluded even when their key was stored true, for
                    // example through setProductPurchased.
                    if( cat.showsAnswer ) {
                        continue;
                    }

                    cats.add(cat);
                }
            }
            if (cats.isEmpty()) {
                // Nothing stored per category: fall back to the default products
                cats = getDefaultProducts();
            }
        }
        else {
            cats = getDefaultProducts();
        }

        return cats;
    }

    /**
     * A category is a default only when hasPreview is true and showsAnswer is false; a new set is
     * built on each call, so callers may modify it.
     */
    private static Set<Category> getDefaultProducts() {
        Set<Category> defaultProducts = new HashSet<>();
        for( Category category : Category.values() ) {
            if( category.hasPreview && !category.showsAnswer ) {
                defaultProducts.add(category);
            }
        }
        return defaultProducts;
    }


    public static Language getLanguage(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        String languageCode =  sharedPref.getString("language", "");

        // Check with system language
        Locale locale = Locale.getDefault();
        String sysLang = locale.getLanguage();
        Language language;
        // The stored code wins only when it is non-empty and differs from the system language. A
        // stored "de" with system "en" gives fromCode("de"), while an empty or matching stored
        // code falls through to fromCode(sysLang), which yields the same language anyway.
        if(languageCode.length() > 0 && !sysLang.equals(languageCode) ) {
            // Apply language set by user
            language =  Language.fromCode(languageCode);
        }
        else {
            // Apply language set by phone
            language = Language.fromCode(sysLang);
        }

        return language;
    }

    public static void resetPreferences(Context context, boolean resetAll ) {
        SharedPreferences sharedPref = getPreferences(context);
        // Runs on the first call, when the marker is absent, or when resetAll is true; once
        // defaultValuesSet is stored, a later call with false does nothing.
        if( resetAll || !sharedPref.getBoolean("defaultValuesSet", false) ) {
            SharedPreferences.Editor editor = sharedPref.edit();
            // SharedPreferences.Editor applies clear before the puts of the same edit, so the
            // marker survives while counters, purchase data, category keys and language are
            // removed.
            editor.clear();
            editor.putBoolean("defaultValuesSet", true );
            System.out.println("going in reset prefss");
            editor.commit();
        }
    }

    public static boolean hasReviewed(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return  sharedPref.getBoolean("hasreviewed", false );
    }

    public static int getNrOfTimesStarted(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return  sharedPref.getInt("nrOfTimesStarted", 0 );
    }

    public static void incrementNrOfTimesStarted(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        int val =  sharedPref.getInt("nrOfTimesStarted", 0 );
        SharedPreferences.Editor editor = sharedPref.edit();
        // A stored 9 becomes 10, which is the count at which PromotionHelper.shouldShowPromotion
        // turns true.
        editor.putInt("nrOfTimesStarted", val + 1 );
        editor.commit();
    }

    public static boolean isPurchased(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return  sharedPref.getBoolean("purchase", false );
    }

    public static void setPurchased(Context context, boolean purchased, Date defaultPurchaseDate) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        if( purchased ) {
            editor.putBoolean("purchase", true );
            // The date is written only when none is stored, so repeated calls with true keep the
            // first date. In that case defaultPurchaseDate is dereferenced and must be non-null.
            if( !sharedPref.contains("purchaseDate") ) {
                editor.putLong("purchaseDate", defaultPurchaseDate.getTime());
            }
        } else {
            // Removing both keys makes getPurchaseDate fall back to the current time.
            editor.remove("purchase");
            editor.remove("purchaseDate");
        }
        editor.commit();
    }

    public static Date getPurchaseDate(Context context) {
        Date date;
        SharedPreferences sharedPref = getPreferences(context);
        long t =  sharedPref.getLong("purchaseDate", 0 );

        // A missing key reads as 0, which is treated as no date and replaced by the current time,
        // so callers get a non-null Date either way.
        if( t > 0 ) {
            date = new Date( t );
        }
        else {
            date = new Date();
        }

        return date;
    }

    public static void setProductPurchased(Context context, Category category, boolean purchased) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes the same key that unlockAllProducts sets and getPurchasedProducts reads; it
        // changes nothing in getPurchasedProducts while the global purchase flag is false.
        editor.putBoolean(category.key, purchased);
        editor.commit();
    }

    public static void resetFirstReward(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("firstRewardEver", true);
        editor.commit();
    }

    public static void markFirstBarnRewardUsed(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("firstBarnRewardEver", false);
        editor.commit();
    }

    public static void incrementNrOfReviewShowed(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        int val =  sharedPref.getInt("nrOfReviewShowed", 0 );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("nrOfReviewShowed", val + 1 );
        editor.commit();
    }

    public static void setHasReviewed(Context context, boolean hasReviewed) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("hasreviewed", hasReviewed);
        editor.commit();
    }

    public static void setLanguage(Context context, Language language) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("language", language.code );
        editor.commit();
    }
}
