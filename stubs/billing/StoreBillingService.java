package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN, not the store: a plain substitute for the app store's billing service, which is not
 * part of this build. It has only the members BillingHelper calls, and it answers as for a user who
 * has not paid: no item is owned, and a purchase flow ends without completing. Only a test's own
 * call to grant or revoke changes what it reports.
 */
public class StoreBillingService {

	public interface OwnershipListener {
		void onOwnershipChanged (String sku, boolean owned);
	}

	private static final Set< String > owned = new HashSet< String > ();
	private static OwnershipListener listener;

	public static void connect (Context context, OwnershipListener ownershipListener) {
		listener = ownershipListener;
	}

	public static void disconnect () {
		listener = null;
	}

	public static boolean isOwned (String sku) {
		return owned.contains(sku);
	}

	public static String getPrice (String sku) {
		return "$0.99";
	}

	/**
	 * The flow never completes: the item stays unowned and nothing is reported.
	 */
	public static void launchPurchaseFlow (Activity activity, String sku) {
	}

	/** For tests only: the store grants the item and tells the connected listener. */
	public static void grant (String sku) {
		owned.add(sku);
		if (listener != null) {
			listener.onOwnershipChanged(sku, true);
		}
	}

	/** For tests only: the store revokes the item and tells the connected listener. */
	public static void revoke (String sku) {
		owned.remove(sku);
		if (listener != null) {
			listener.onOwnershipChanged(sku, false);
		}
	}
}
