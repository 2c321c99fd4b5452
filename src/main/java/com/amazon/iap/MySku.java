package com.amazon.iap;

/**
 * All skus that are defined in this application.
 */
public enum MySku {
	/** The sku that unlocks all categories. */
	ALL_CATEGORIES_SKU("com.calnedor.peekaboo.allcategories", null);

	private final String availableMarketplace;

	/** Unique identifier for the feature. */
	private final String sku;

	MySku(String sku, String marketplace) {
		this.sku = sku;
		this.availableMarketplace = marketplace;
	}

	/**
	 * Only ALL_CATEGORIES_SKU can match. A sku that differs, or a null sku, gives null. The
	 * marketplace is compared ignoring case, and a mismatch also gives null.
	 */
	public static MySku fromSku(String sku, String marketplace) {
		final MySku retVal = ALL_CATEGORIES_SKU;
		final boolean isSkuMatch = retVal.getSku().equals(sku);

		/*
		 * If the marketplace field is null for that specific SKU or a null marketplace is passed to this method, we assume that
		 * it is available in all marketplaces.
		 */
		if (isSkuMatch) {
			if (marketplace == null || retVal.getAvailableMarketplace() == null || retVal.getAvailableMarketplace().equalsIgnoreCase(marketplace)) {
				return retVal;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public String getAvailableMarketplace() {
		return availableMarketplace;
	}

	/** @return A string that uniquely identifies the feature. */
	public String getSku() {
		return sku;
	}
}
