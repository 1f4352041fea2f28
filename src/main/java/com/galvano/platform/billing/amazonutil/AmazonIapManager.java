package com.galvano.platform.billing.amazonutil;

import com.amazon.device.iap.PurchasingService;

/**
 * The Amazon user that purchases belong to. Whenever the game comes back (activate, from
 * AmazonIabService.onResume) the user is asked for again, since it may have changed while the game
 * was paused (deactivate).
 */
public class AmazonIapManager {
	private boolean mActive = false;
	/**
	 * Stays "" until a user data response succeeds.
	 */
	private String mUserId = "";

	public void activate() {
		// Asks only when turning active; repeated activate calls without a deactivate send no
		// second request.
		if (!mActive) {
			mActive = true;
			PurchasingService.getUserData();
		}
	}

	public void deactivate() {
		mActive = false;
	}

	void setUserId(String userId) {
		mUserId = userId;
	}

	String getUserId() {
		return mUserId;
	}
}
