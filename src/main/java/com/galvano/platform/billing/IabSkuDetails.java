package com.galvano.platform.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item as the market describes it. The formatted price is the market's own text ("$1.99",
 * or OneStore's plain "1200"); the amount is in micros (1.99 is 1990000) with its ISO currency
 * code.
 */
public class IabSkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mType;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;
	private final int mValidity;

	/**
	 * itemType is the kind the market was asked for; the JSON uses the market's field names.
	 */
	public IabSkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		// Only JSON that does not parse throws; a missing field reads as "" (or 0 for micros and
		// validity), so an item is never refused for lacking one.
		JSONObject o = new JSONObject(jsonSkuDetails);
		mItemType = itemType;
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		// No currency conversion happens here: 1.99 arrives as 1990000 and stays in the currency
		// named by price_currency_code.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mValidity = o.optInt("validity");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getType() { return mType; }
	public String getPrice() { return mPrice; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public int getValidity() { return mValidity; }
}
