/*
 * Amazon Appstore billing backend built on PurchasingService: each request method stores its
 * listener and inputs in public static fields and fires an asynchronous PurchasingService call,
 * whose results come back through the AmazonPurchasingListener singleton registered in
 * startIabService. Because the fields are static, only one pending query, purchase and consume is
 * kept at a time, and a new call replaces the previous one's listener. onResume and onPause
 * activate and deactivate that listener's IAP manager.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.billing.amazonutil.AmazonPurchasingListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonIabService implements IIabService {

	private static final String TAG = "[AmazonIabService]";

	private Context mContext;
	
	public static IIabCallback.OnPurchaseListener mPurchaseListener;
	public static IIabCallback.OnQueryInventoryListener mQueryInventoryListener;
	public static List<String> mQueryInventoryInputSKUs;
	public static IIabCallback.OnConsumeListener mConsumeListener;
	public static String mPaymentKey;
	public static List<IabPurchase> mConsumePurchases;

	public AmazonIabService(Context context) {
		mContext = context;
	}

	@Override
	public boolean isIabServiceInitialized() {
		// Reports ready even before startIabService has registered the listener.
		return true;
	}

	@Override
	public void startIabService(final IIabCallback.OnInitListener initListener) {
		PurchasingService.registerListener(mContext, AmazonPurchasingListener.getInstance());
		JoypleLogger.d(TAG + " Amazon IAP SAND_BOX MODE::::" + PurchasingService.IS_SANDBOX_MODE);
		PurchasingService.getUserData();
		JoypleLogger.d(TAG + " Amazon PurchasingService.getUserData() CALL!!!");

		// Success is reported right after getUserData is requested, without waiting for the user
		// data response.
		initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mContext));
	}

	@Override
	public void stopIabService() {
	}

	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		JoypleLogger.d(TAG + "queryInventoryAsync querySkuDetails::::" + querySkuDetails);
		JoypleLogger.d(TAG + "queryInventoryAsync mQueryInventoryInputSKUs::::" + moreSkus);
		// A null list fails immediately; an empty list is still passed to getProductData.
		if (moreSkus == null) {
			queryInventoryListener.fail(new IabResult(IabResult.AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS, "AMAZON_ERROR_GETPRODUCTDATA_EMPTY_SKUS", mContext));
			return;
		}
		mQueryInventoryListener = queryInventoryListener;
		mQueryInventoryInputSKUs = moreSkus;

		// Converting to a set drops duplicate SKUs, e.g. [a, a, b] requests {a, b}.
		Set<String> paramSkus = new HashSet<String>(moreSkus);
		PurchasingService.getProductData(paramSkus);
	}

	@Override
	public void launchPurchaseFlow(Activity activity, JoypleInAppItem item, String extraData, final IIabCallback.OnPurchaseListener purchaseListener) {
		if (item != null) {
			mPurchaseListener = purchaseListener;
			// extraData is kept as the payment key for the pending purchase.
			mPaymentKey = extraData;
			final RequestId requestId = PurchasingService.purchase(item.getProductId());
			JoypleLogger.d(TAG + " launchPurchaseFlow requestId:::" + requestId);
		} else purchaseListener.fail(new IabResult(IabResult.AMAZON_ERROR_PURCHASE_NULL_ITEM, "AMAZON_ERROR_PURCHASE_NULL_ITEM", mContext));
	}

	@Override
	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
		mConsumeListener = consumeListener;
		mConsumePurchases = purchases;
		JoypleLogger.d(TAG + " consume!!!!!!!!!!!!!!!!");
		// false asks for purchase updates since the last request rather than the full history; the
		// stored purchases and listener wait for that response.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onResume() {
		AmazonPurchasingListener.getInstance().getAmazonIapManager().activate();
	}

	@Override
	public void onPause() {
		AmazonPurchasingListener.getInstance().getAmazonIapManager().deactivate();
	}
}
