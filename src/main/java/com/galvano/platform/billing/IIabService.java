/*
 * Contract each store backend implements: startIabService is expected to run first and reports
 * through its listener; inventory queries, purchases and consumes then report through their
 * listeners, while onResume, onPause and handleActivityResult forward activity events.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IIabService {
	public boolean isIabServiceInitialized();

	public void startIabService(IIabCallback.OnInitListener initListener);

	public void stopIabService();

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener);

	public void launchPurchaseFlow(Activity activity, JoypleInAppItem item, String extraData, IIabCallback.OnPurchaseListener purchaseListener);

	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener);

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public void onResume();

	public void onPause();
}
