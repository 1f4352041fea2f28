/*
 * Adapts Play's BillingClient to the SDK's IIabService callbacks. startIabService must come first,
 * because it creates mBillingClient, which every other call uses. queryInventoryAsync reads held
 * purchases straight away, then chains one details query per item type. launchPurchaseFlow looks
 * up the item, then stores the listener and item type in fields that onPurchasesUpdated reads once
 * and clears. consume sends one request per purchase and counts the answers before reporting.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galvano.android.utils.JoypleLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play billing. The payload the game gives a purchase ("paymentKey#userKey#productId")
 * comes back in the purchase, which IabPurchase reads. The purchase result arrives through the
 * client's PurchasesUpdatedListener, not through onActivityResult. No signature is kept: the
 * billing server checks each receipt.
 */
class GoogleIabService implements IIabService, PurchasesUpdatedListener {
	private static final String TAG = "[GoogleIabService] ";
	/**
	 * Order matters: inventory and details queries walk this list by index, INAPP first, then
	 * SUBS.
	 */
	private static final List<String> ITEM_TYPES = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS);

	private final Activity mActivity;
	private BillingClient mBillingClient;
	private IIabCallback.OnPurchaseListener mPurchaseListener;
	private String mPurchaseItemType;

	GoogleIabService(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean isIabServiceInitialized() {
		// The client reports ready only once its connection has been set up, so this is false
		// before and during startIabService.
		return mBillingClient != null && mBillingClient.isReady();
	}

	@Override
	public void startIabService(final IIabCallback.OnInitListener initListener) {
		// Each call builds a new client and replaces any previous one, with this object registered
		// to receive purchase results.
		mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
				} else {
					initListener.fail(result(billingResult));
				}
			}
		});
	}

	@Override
	public void stopIabService() {
		// Guarded because the service may be stopped before it was ever started.
		if (mBillingClient != null) {
			mBillingClient.endConnection();
		}
	}

	/**
	 * The purchases still held, of both item types, then the details of moreSkus when asked.
	 */
	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		IabInventory inv = new IabInventory();
		for (String itemType : ITEM_TYPES) {
			Purchase.PurchasesResult owned = mBillingClient.queryPurchases(itemType);
			// The first item type with a non-OK answer ends the query with one fail; purchases
			// already gathered for INAPP are dropped.
			if (owned.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				queryInventoryListener.fail(new IabResult(owned.getResponseCode(), "", mActivity));
				return;
			}
			try {
				for (Purchase purchase : owned.getPurchasesList()) {
					inv.addPurchase(new IabPurchase(itemType, purchase.getOriginalJson(), ""));
				}
			} catch (JSONException e) {
				queryInventoryListener.fail(new IabResult(IabResult.IABHELPER_BAD_RESPONSE, e.getMessage(), mActivity));
				return;
			}
		}
		// Details are requested only when asked for and when there are SKUs to ask about;
		// otherwise the purchases alone are returned.
		if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
			querySkuDetails(0, moreSkus, inv, queryInventoryListener);
		} else {
			queryInventoryListener.success(inv);
		}
	}

	/** Asks for the details of each item type in turn, adding what is found to inv. */
	private void querySkuDetails(final int typeIndex, final List<String> skus, final IabInventory inv,
			final IIabCallback.OnQueryInventoryListener listener) {
		// The chain ends after the last type: with two types, calls run for index 0 and 1, then
		// index 2 equals the size and reports success.
		if (typeIndex == ITEM_TYPES.size()) {
			listener.success(inv);
			return;
		}
		final String itemType = ITEM_TYPES.get(typeIndex);
		// The whole SKU list is sent under each type, so each SKU gets details from whichever
		// type's answer includes it.
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					listener.fail(result(billingResult));
					return;
				}
				try {
					for (SkuDetails details : skuDetailsList) {
						inv.addSkuDetails(new IabSkuDetails(itemType, details.getOriginalJson()));
					}
				} catch (JSONException e) {
					listener.fail(new IabResult(IabResult.IABHELPER_BAD_RESPONSE, e.getMessage(), mActivity));
					return;
				}
				// The next type is asked only after this answer, so the queries run one at a time
				// and any failure ends the chain with one fail.
				querySkuDetails(typeIndex + 1, skus, inv, listener);
			}
		});
	}

	/**
	 * The item's details are asked for first, since the purchase screen is opened for them.
	 */
	@Override
	public void launchPurchaseFlow(final Activity activity, final JoypleInAppItem item, final String extraData, final IIabCallback.OnPurchaseListener purchaseListener) {
		// Anything other than SUBS, including a missing item type, is bought as INAPP.
		final String itemType = BillingClient.SkuType.SUBS.equals(item.getItemType()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(item.getProductId())).setType(itemType).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					purchaseListener.fail(result(billingResult));
					return;
				}
				// A product id the market does not know comes back as an empty list, reported as
				// an unavailable item.
				if (skuDetailsList.isEmpty()) {
					purchaseListener.fail(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "", mActivity));
					return;
				}
				// Stored before launching, because onPurchasesUpdated reads them when the result
				// arrives.
				mPurchaseListener = purchaseListener;
				mPurchaseItemType = itemType;
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(skuDetailsList.get(0)).setDeveloperPayload(extraData).build();
				BillingResult launched = mBillingClient.launchBillingFlow(activity, flowParams);
				if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					// Cleared when the launch is refused, so a later unrelated update is not sent
					// to this listener.
					mPurchaseListener = null;
					purchaseListener.fail(result(launched));
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Taken and cleared first, so each flow is answered at most once; an update with no stored
		// listener is only logged.
		IIabCallback.OnPurchaseListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null) {
			JoypleLogger.d(TAG + "purchase update without a purchase flow");
			return;
		}
		int response = billingResult.getResponseCode();
		// An OK result with no purchases falls through to fail; only the first purchase in the
		// list is reported.
		if (response == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
			try {
				listener.success(new IabPurchase(mPurchaseItemType, purchases.get(0).getOriginalJson(), ""));
			} catch (JSONException e) {
				listener.fail(new IabResult(IabResult.IABHELPER_BAD_RESPONSE, e.getMessage(), mActivity));
			}
		} else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Cancellation and already-owned are reported with a null purchase, not as failures.
			listener.cancelled(null);
		} else if (response == IabResult.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			listener.alreadyOwned(null);
		} else {
			listener.fail(result(billingResult));
		}
	}

	@Override
	public void consume(final List<IabPurchase> purchases, final IIabCallback.OnConsumeListener consumeListener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		// An empty list is answered at once, because no consume callback would ever arrive to
		// complete the count.
		if (purchases.isEmpty()) {
			consumeListener.onConsumeFinished(purchases, results);
			return;
		}
		for (IabPurchase purchase : purchases) {
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
			mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					// Results are collected as the answers arrive; with three purchases, the
					// listener runs once, on the third answer.
					results.add(result(billingResult));
					if (results.size() == purchases.size()) {
						consumeListener.onConsumeFinished(purchases, results);
					}
				}
			});
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchases are never taken from activity results here, so this always reports that
		// nothing was handled.
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	/**
	 * Carries the market's response code and debug message into the SDK's IabResult.
	 */
	private IabResult result(BillingResult billingResult) {
		return new IabResult(billingResult.getResponseCode(), billingResult.getDebugMessage(), mActivity);
	}
}
