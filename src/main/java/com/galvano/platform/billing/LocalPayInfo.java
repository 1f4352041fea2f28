package com.galvano.platform.billing;

/**
 * The order id last saved on this device for a subscription's payment key (BillingUtils looks
 * it up by the key).
 */
public class LocalPayInfo {
	private final String mOrderId;

	/**
	 * Only the order id is kept; the payment key is not stored.
	 */
	public LocalPayInfo(String paymentKey, String orderId) {
		mOrderId = orderId;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
