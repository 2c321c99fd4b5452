/*
 * Static wrapper around StoreBillingService for one SKU. initialize registers an ownership
 * listener that filters store events down to that SKU and turns owned/not owned into
 * onPurchased/onRevoked, then asks the store directly. dispose disconnects and clears the
 * initialized flag, so isInitialized reflects whether a connection is held.
 */
package com.calnedor.peekaboo;

import android.app.Activity;
import android.content.Context;

import com.amazon.iap.MySku;

import billing.StoreBillingService;

/**
 * Sells MySku.ALL_CATEGORIES_SKU through the store's billing service. initialize reports an item
 * the store already owns at once; later grants and revocations reach the listener when the store
 * sends them.
 */
public class BillingHelper {

	public static abstract class BillingListener {
		public abstract void onPurchased ();
		public abstract void onRevoked ();
	}

	/**
	 * Read once when the class loads; every call here uses this same SKU string.
	 */
	private static final String sku = MySku.ALL_CATEGORIES_SKU.getSku();
	/**
	 * False until initialize and again after dispose.
	 */
	private static boolean initialized;

	public static void initialize (Context context, final BillingListener listener) {
		StoreBillingService.connect(context, new StoreBillingService.OwnershipListener () {
			@Override
			public void onOwnershipChanged (String changedSku, boolean owned) {
				// Calling equals on the constant side keeps a null changedSku from throwing;
				// events for any other SKU are dropped.
				if (sku.equals(changedSku)) {
					if (owned) {
						listener.onPurchased();
					}
					else {
						listener.onRevoked();
					}
				}
			}
		});
		// Set before the ownership check, so isInitialized is already true while the listener runs
		// from here.
		initialized = true;
		if (StoreBillingService.isOwned(sku)) {
			listener.onPurchased();
		}
	}

	public static boolean isInitialized () {
		return initialized;
	}

	public static String getPrice () {
		return StoreBillingService.getPrice(sku);
	}

	public static void purchase (Activity activity) {
		StoreBillingService.launchPurchaseFlow(activity, sku);
	}

	public static void dispose () {
		StoreBillingService.disconnect();
		initialized = false;
	}
}
