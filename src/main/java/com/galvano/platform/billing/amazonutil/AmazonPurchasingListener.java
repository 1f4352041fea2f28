/*
 * Receives every Amazon IAP answer through one shared instance and routes it to the static
 * listener fields of AmazonIabService; each answer is dropped when the field it needs is null.
 * Product data becomes IabSkuDetails for the requested skus. A purchase answer becomes an
 * IabPurchase or a failure code, and a purchase-updates answer settles the consume in flight. The
 * user id kept by AmazonIapManager is filled by onUserDataResponse and read when a receipt is
 * turned into a purchase.
 */
package com.galvano.platform.billing.amazonutil;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.Galvano;
import com.galvano.platform.billing.AmazonIabService;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands Amazon's answers to the listeners that AmazonIabService keeps for the request in flight:
 * item details to the inventory query, a purchase's receipt to the purchase, and the unfulfilled
 * receipts to the consume (each purchase being consumed is fulfilled).
 */
public class AmazonPurchasingListener implements PurchasingListener {
	private static final String TAG = "[AmazonPurchasingListener] ";
	private final AmazonIapManager mAmazonIapManager = new AmazonIapManager();

	/**
	 * The holder class is loaded on the first getInstance call, which creates the one instance
	 * lazily under the JVM's class-initialization guarantee.
	 */
	private static final class AmazonPurchasingListenerHolder {
		public static final AmazonPurchasingListener instance = new AmazonPurchasingListener();
	}

	public static AmazonPurchasingListener getInstance() {
		return AmazonPurchasingListenerHolder.instance;
	}

	public AmazonIapManager getAmazonIapManager() {
		return mAmazonIapManager;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		JoypleLogger.d(TAG + "onUserDataResponse %s %s", response.getRequestId(), response.getRequestStatus());
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
			// Only a successful answer replaces the id; otherwise the last one, initially "",
			// stays.
			mAmazonIapManager.setUserId(response.getUserData().getUserId());
		}
	}

	/**
	 * Amazon gives the price as the buyer reads it ("$1.99"); its number also goes in as micros.
	 */
	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		JoypleLogger.d(TAG + "onProductDataResponse %s %s", response.getRequestId(), response.getRequestStatus());
		if (AmazonIabService.mQueryInventoryListener == null) {
			return;
		}
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			AmazonIabService.mQueryInventoryListener.fail(new IabResult(IabResult.AMAZON_ERROR_GETPRODUXTDATA_FAIL, "AMAZON_ERROR_GETPRODUXTDATA_FAIL", Galvano.getStaticContext()));
			return;
		}
		try {
			IabInventory inv = new IabInventory();
			// Details follow the skus that were asked for; a sku Amazon did not return is skipped
			// rather than failed.
			for (String sku : AmazonIabService.mQueryInventoryInputSKUs) {
				Product product = response.getProductData().get(sku);
				if (product != null) {
					// Everything except digits and dots is stripped, then the point moves six
					// places. "$1.99" becomes "1.99" and 1990000 micros, "1,234.50" becomes
					// 1234500000, and a price with no digits gives 0.
					String number = product.getPrice().replaceAll("[^0-9.]", "");
					String itemType = itemType(product.getProductType());
					inv.addSkuDetails(new IabSkuDetails(itemType, new JSONObject().put("productId", product.getSku()).put("type", itemType)
							.put("price", product.getPrice()).put("title", product.getTitle()).put("description", product.getDescription())
							.put("price_amount_micros", number.isEmpty() ? 0 : new BigDecimal(number).movePointRight(6).longValue()).toString()));
				}
			}
			// The listener is told once, after all skus are read.
			AmazonIabService.mQueryInventoryListener.success(inv);
		} catch (JSONException e) {
			AmazonIabService.mQueryInventoryListener.fail(new IabResult(IabResult.AMAZON_ERROR_JSONEXCEPTION, e.getMessage(), Galvano.getStaticContext()));
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		JoypleLogger.d(TAG + "onPurchaseResponse %s %s", response.getRequestId(), response.getRequestStatus());
		if (AmazonIabService.mPurchaseListener == null) {
			return;
		}
		// Only SUCCESSFUL yields a purchase; INVALID_SKU gets its own code and every other status
		// the default failure.
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			try {
				AmazonIabService.mPurchaseListener.success(toPurchase(response.getReceipt()));
			} catch (JSONException e) {
				AmazonIabService.mPurchaseListener.fail(new IabResult(IabResult.AMAZON_ERROR_JSONEXCEPTION, e.getMessage(), Galvano.getStaticContext()));
			}
			break;
		case INVALID_SKU:
			AmazonIabService.mPurchaseListener.fail(new IabResult(IabResult.AMAZON_ERROR_PURCHASE_INVAILD_SKU, "AMAZON_ERROR_PURCHASE_INVAILD_SKU", Galvano.getStaticContext()));
			break;
		default:
			AmazonIabService.mPurchaseListener.fail(new IabResult(IabResult.AMAZON_ERROR_PURCHASE_DAFAULT_FAIL, "AMAZON_ERROR_PURCHASE_DAFAULT_FAIL", Galvano.getStaticContext()));
			break;
		}
	}

	/**
	 * A purchase being consumed is fulfilled when Amazon still lists its receipt; it is reported
	 * as not owned otherwise.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		JoypleLogger.d(TAG + "onPurchaseUpdatesResponse %s %s", response.getRequestId(), response.getRequestStatus());
		List<IabPurchase> consumed = AmazonIabService.mConsumePurchases;
		if (consumed == null || AmazonIabService.mConsumeListener == null) {
			return;
		}
		// When the request failed, no receipt counts as listed, so every purchase being consumed
		// comes back as not owned.
		boolean listed = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
		List<IabResult> results = new ArrayList<IabResult>();
		for (IabPurchase purchase : consumed) {
			boolean held = false;
			for (Receipt receipt : listed ? response.getReceipts() : new ArrayList<Receipt>()) {
				// A purchase is held when any receipt id equals its order id, which toPurchase set
				// from the receipt id.
				held |= receipt.getReceiptId().equals(purchase.getOrderId());
			}
			if (held) {
				// Amazon is told of fulfillment only for held purchases.
				PurchasingService.notifyFulfillment(purchase.getOrderId(), FulfillmentResult.FULFILLED);
			}
			// Results line up with the purchases by index, one result per purchase.
			results.add(new IabResult(held ? IabResult.BILLING_RESPONSE_RESULT_OK : IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "", Galvano.getStaticContext()));
		}
		AmazonIabService.mConsumeListener.onConsumeFinished(consumed, results);
	}

	/**
	 * The receipt's id is the order id and the receipt JSON the token; the Amazon user goes in the
	 * receipt slot, and the payment key is the one the purchase was started with.
	 */
	private IabPurchase toPurchase(Receipt receipt) throws JSONException {
		String json = receipt.toJSON().toString();
		// The item type here is the Amazon product type's enum name, unlike the "subs" or "inapp"
		// that item details get.
		return new IabPurchase(receipt.getProductType().name(), json, receipt.getReceiptId(), receipt.getSku(), json,
				mAmazonIapManager.getUserId(), AmazonIabService.mPaymentKey);
	}

	private static String itemType(ProductType productType) {
		// Only subscriptions map to "subs"; consumable and entitled products both become "inapp".
		return productType == ProductType.SUBSCRIPTION ? "subs" : "inapp";
	}
}
