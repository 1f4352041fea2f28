/*
 * Drives OneStore's purchase client through start, inventory, purchase and consume, turning each
 * callback into the IIabCallback listener it was given. Start creates the client and connects,
 * then asks whether billing is supported at mApiVersion. An inventory query walks the product
 * types in order: first the purchases held of each type, then, when details were asked for, the
 * products of each type. Each request waits for the previous answer. A purchase keeps its listener
 * and item type in fields until the flow listener or handleActivityResult ends it, and whichever
 * comes first clears the listener.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.galvano.android.utils.JoypleLogger;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore in-app purchases through its purchase client, at the API version that the game's
 * manifest names (iap:api_version). The purchase screen's result comes back through
 * handleActivityResult. OneStore's subscription type is "auto"; purchases report it as "subs".
 */
class OneStoreIabService_v5 implements IIabService {
	private static final String TAG = "[OneStoreIabService] ";
	/**
	 * Passed to launchPurchaseFlowAsync and checked in handleActivityResult, so a result with any
	 * other request code is left for another handler.
	 */
	static final int REQUEST_CODE_ONESTORE_PURCHASE = 1001;
	/**
	 * The order here is the order of the queries: in-app products first, then the subscription
	 * ("auto") type. Both query chains end when their index reaches this array's length.
	 */
	private static final String[] PRODUCT_TYPES = { PurchaseClient.PRODUCT_TYPE_INAPP, PurchaseClient.PRODUCT_TYPE_AUTO };

	private final Activity mActivity;
	private final int mApiVersion;
	private PurchaseClient mPurchaseClient;
	/**
	 * Set by launchPurchaseFlow and cleared by whichever callback ends the purchase. Null means no
	 * purchase is waiting, which makes handleActivityResult decline the result.
	 */
	private IIabCallback.OnPurchaseListener mPurchaseListener;
	/**
	 * The item type of the purchase in flight, "subs" or "inapp". It is read again when OneStore
	 * returns the purchase, so the IabPurchase gets it.
	 */
	private String mPurchaseItemType;

	OneStoreIabService_v5(Activity activity, JSONObject marketInfo, int apiVersion) {
		mActivity = activity;
		mApiVersion = apiVersion;
	}

	/**
	 * Reads a purchase of the given item type ("inapp" or "subs") from OneStore's JSON.
	 */
	IabPurchase toPurchase(String itemType, String json) throws JSONException {
		// OneStoreIabService_v4 overrides this to read the JSON as version 4 gives it. Every
		// purchase read here, from the inventory and from the purchase flow, goes through this
		// method.
		return new IabPurchase(itemType, json, "");
	}

	@Override
	public boolean isIabServiceInitialized() {
		// True as soon as startIabService has created the client, even before the connection or
		// the billing check has answered.
		return mPurchaseClient != null;
	}

	@Override
	public void startIabService(final IIabCallback.OnInitListener initListener) {
		mPurchaseClient = new PurchaseClient(mActivity);
		mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
			@Override
			public void onConnected() {
				// The billing check runs only after the connection is made, and its answer is what
				// reaches initListener.
				mPurchaseClient.isBillingSupportedAsync(mApiVersion, new PurchaseClient.BillingSupportedListener() {
					@Override
					public void onSuccess() {
						initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
					}

					@Override
					public void onError(PurchaseClient.IapResult result) {
						initListener.fail(result(result));
					}
				});
			}
		});
	}

	@Override
	public void stopIabService() {
		if (mPurchaseClient != null) {
			mPurchaseClient.terminate();
		}
	}

	/**
	 * The purchases still held, of each product type, then the details of moreSkus when asked.
	 */
	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		// Product details are fetched only when asked for and a list is given. A null skus list
		// makes queryProducts report the inventory right after the purchases.
		List<String> skus = querySkuDetails && moreSkus != null ? moreSkus : null;
		// One IabInventory is filled by every step of the chain and handed to the listener at its
		// end.
		queryPurchases(0, skus, new IabInventory(), queryInventoryListener);
	}

	private void queryPurchases(final int typeIndex, final List<String> skus, final IabInventory inv,
			final IIabCallback.OnQueryInventoryListener listener) {
		// After the last product type the chain moves on to product details. With two types,
		// indexes 0 and 1 query purchases and index 2 starts queryProducts.
		if (typeIndex == PRODUCT_TYPES.length) {
			queryProducts(0, skus, inv, listener);
			return;
		}
		mPurchaseClient.queryPurchasesAsync(mApiVersion, PRODUCT_TYPES[typeIndex], new PurchaseClient.QueryPurchaseListener() {
			@Override
			public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
				try {
					for (PurchaseData purchaseData : purchaseDataList) {
						// The product type OneStore reports, not the one asked for, sets the
						// purchase's item type: the "auto" type becomes "subs", anything else
						// "inapp".
						inv.addPurchase(toPurchase(itemType(productType), purchaseData.getOriginalJson()));
					}
				} catch (JSONException e) {
					listener.fail(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, e.getMessage(), mActivity));
					// A parse error ends the chain here, so the listener gets one fail and no
					// success. The partly filled inventory is not passed on.
					return;
				}
				// The next type is queried only from inside this callback, so the requests never
				// overlap.
				queryPurchases(typeIndex + 1, skus, inv, listener);
			}

			@Override
			public void onError(PurchaseClient.IapResult result) {
				listener.fail(result(result));
			}
		});
	}

	private void queryProducts(final int typeIndex, final List<String> skus, final IabInventory inv,
			final IIabCallback.OnQueryInventoryListener listener) {
		if (skus == null || typeIndex == PRODUCT_TYPES.length) {
			listener.success(inv);
			return;
		}
		// Each request gets its own copy of the skus.
		mPurchaseClient.queryProductsAsync(mApiVersion, new ArrayList<String>(skus), PRODUCT_TYPES[typeIndex], new PurchaseClient.QueryProductsListener() {
			@Override
			public void onSuccess(List<ProductDetail> productDetails) {
				try {
					for (ProductDetail detail : productDetails) {
						// Details carry OneStore's product type as it stands; unlike purchases,
						// the "auto" type is not turned into "subs" here.
						inv.addSkuDetails(new IabSkuDetails(PRODUCT_TYPES[typeIndex], detail.getOriginalJson()));
					}
				} catch (JSONException e) {
					listener.fail(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, e.getMessage(), mActivity));
					return;
				}
				queryProducts(typeIndex + 1, skus, inv, listener);
			}

			@Override
			public void onError(PurchaseClient.IapResult result) {
				listener.fail(result(result));
			}
		});
	}

	@Override
	public void launchPurchaseFlow(Activity activity, JoypleInAppItem item, String extraData, IIabCallback.OnPurchaseListener purchaseListener) {
		mPurchaseListener = purchaseListener;
		// Any item type other than "subs" is bought as an in-app product.
		mPurchaseItemType = "subs".equals(item.getItemType()) ? "subs" : "inapp";
		String productType = "subs".equals(mPurchaseItemType) ? PurchaseClient.PRODUCT_TYPE_AUTO : PurchaseClient.PRODUCT_TYPE_INAPP;
		mPurchaseClient.launchPurchaseFlowAsync(mApiVersion, activity, REQUEST_CODE_ONESTORE_PURCHASE, item.getProductId(),
				item.getName(), productType, extraData, new PurchaseClient.PurchaseFlowListener() {
					@Override
					public void onSuccess(PurchaseData purchaseData) {
						// The listener is taken and the field cleared before reporting. A later
						// handleActivityResult for this purchase then finds no listener and
						// returns false instead of reporting a second time.
						IIabCallback.OnPurchaseListener listener = mPurchaseListener;
						mPurchaseListener = null;
						try {
							listener.success(toPurchase(mPurchaseItemType, purchaseData.getOriginalJson()));
						} catch (JSONException e) {
							listener.fail(new IabResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, e.getMessage(), mActivity));
						}
					}

					@Override
					public void onError(PurchaseClient.IapResult result) {
						IIabCallback.OnPurchaseListener listener = mPurchaseListener;
						mPurchaseListener = null;
						listener.fail(result(result));
					}
				});
	}

	@Override
	public void consume(final List<IabPurchase> purchases, final IIabCallback.OnConsumeListener consumeListener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		// With no purchases no consume callback would ever come, so the listener is told at once,
		// with an empty result list.
		if (purchases.isEmpty()) {
			consumeListener.onConsumeFinished(purchases, results);
			return;
		}
		for (IabPurchase purchase : purchases) {
			// All consumes are started together and their answers can arrive in any order. Results
			// are kept in the order they arrive, not the order of the purchases.
			mPurchaseClient.consumeAsync(mApiVersion, new PurchaseData(purchase.getOriginalJson()), new PurchaseClient.ConsumeListener() {
				@Override
				public void onSuccess(PurchaseData purchaseData) {
					finished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
				}

				@Override
				public void onError(PurchaseClient.IapResult result) {
					finished(result(result));
				}

				private void finished(IabResult result) {
					results.add(result);
					// The listener fires once, when the last outstanding answer, success or error,
					// is counted; three purchases report after the third callback.
					if (results.size() == purchases.size()) {
						consumeListener.onConsumeFinished(purchases, results);
					}
				}
			});
		}
	}

	/**
	 * The purchase screen's result: a cancel ends the purchase, anything else is read by the
	 * purchase client.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller pass the result on: either the request code is not this
		// service's or no purchase is waiting.
		if (requestCode != REQUEST_CODE_ONESTORE_PURCHASE || mPurchaseListener == null) {
			return false;
		}
		// Any result code other than RESULT_OK, RESULT_CANCELED included, counts as cancelled.
		if (resultCode != Activity.RESULT_OK) {
			IIabCallback.OnPurchaseListener listener = mPurchaseListener;
			mPurchaseListener = null;
			listener.cancelled(null);
		} else if (!mPurchaseClient.handlePurchaseData(data)) {
			JoypleLogger.d(TAG + "no purchase data in the result");
			IIabCallback.OnPurchaseListener listener = mPurchaseListener;
			mPurchaseListener = null;
			listener.fail(new IabResult(IabResult.ONESTORE_INVAILD_RESPONSE_DATA, "", mActivity));
		}
		// True whenever this service took the result, whatever its outcome.
		return true;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	private static String itemType(String productType) {
		// Maps OneStore's subscription type to "subs" and every other type to "inapp".
		return PurchaseClient.PRODUCT_TYPE_AUTO.equals(productType) ? "subs" : "inapp";
	}

	/** OneStore's result codes sit at 1000 and up (IabResult.ONESTORE_RESULT_*). */
	private IabResult result(PurchaseClient.IapResult result) {
		// OneStore's code is added to the base, so each IabResult code for a OneStore error
		// differs from the base by exactly OneStore's own code. The description is passed through
		// unchanged.
		return new IabResult(IabResult.ONESTORE_REQUEST_ONRESPONSE_ERROR + result.getCode(), result.getDescription(), mActivity);
	}
}
