package com.galvano.platform.billing;

import java.util.List;

/**
 * The answers a market service (IIabService) gives GalvanoIabService.
 */
public interface IIabCallback {
	/**
	 * Reports whether the market service could be started.
	 */
	public interface OnInitListener {
		public void success(IabResult result);

		public void fail(IabResult result);
	}

	public interface OnQueryInventoryListener {
		public void success(IabInventory inv);

		public void fail(IabResult result);
	}

	/**
	 * A purchase ends in exactly one of these: paid, failed, cancelled by the user, or refused
	 * because the item is already owned.
	 */
	public interface OnPurchaseListener {
		public void success(IabPurchase purchase);

		public void fail(IabResult result);

		/**
		 * The purchase may be null; the Google Play service always passes null.
		 */
		public void cancelled(IabPurchase purchase);

		public void alreadyOwned(IabPurchase purchase);
	}

	/**
	 * Called once for the whole list, when each purchase has its result.
	 */
	public interface OnConsumeListener {
		public void onConsumeFinished(List<IabPurchase> purchases, List<IabResult> results);
	}
}
