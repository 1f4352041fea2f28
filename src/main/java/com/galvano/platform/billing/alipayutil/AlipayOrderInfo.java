/*
 * Builds the parameter set of an Alipay app payment once, at build time, then signs it on request.
 * The parameters sit in a TreeMap, so getOrderInfo walks them sorted by name. It builds two
 * strings in step: the plain one that is signed and the URL-encoded one that is returned, with the
 * signature appended last.
 */
package com.galvano.platform.billing.alipayutil;

import android.text.TextUtils;
import android.util.Base64;

import com.galvano.android.utils.JoypleLogger;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Alipay app payment order ("alipay.trade.app.pay"): the trade number is the payment key, the
 * amount is in yuan. getOrderInfo signs it with the game's RSA private key (SHA256withRSA over the
 * parameters sorted by name) and gives the string PayTask takes.
 */
public class AlipayOrderInfo {
	private static final String TAG = "[AlipayOrderInfo] ";
	/**
	 * Sorted by key; the signed string depends on this order.
	 */
	private final Map<String, String> mParams = new TreeMap<String, String>();

	private AlipayOrderInfo(Builder builder) throws JSONException {
		// The price becomes whole yuan followed by ".00", so a price of 12 gives "12.00".
		JSONObject bizContent = new JSONObject()
				.put("out_trade_no", builder.mOutTradeNo)
				.put("total_amount", String.format(Locale.US, "%d.00", builder.mPrice))
				.put("subject", builder.mSubject)
				.put("product_code", "QUICK_MSECURITY_PAY");
		mParams.put("app_id", builder.mAppId);
		mParams.put("biz_content", bizContent.toString());
		mParams.put("charset", "utf-8");
		mParams.put("method", "alipay.trade.app.pay");
		mParams.put("notify_url", builder.mCallbackUrl);
		mParams.put("sign_type", "RSA2");
		// Stamped when the order is built, in the device's default time zone, not when it is
		// signed.
		mParams.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		mParams.put("version", "1.0");
	}

	public static class Builder {
		private final String mAppId;
		private final String mCallbackUrl;
		private final String mOutTradeNo;
		private final String mSubject;
		private final int mPrice;

		public Builder(String appId, String callbackUrl, String outTradeNo, String subject, int price) {
			mAppId = appId;
			mCallbackUrl = callbackUrl;
			mOutTradeNo = outTradeNo;
			mSubject = subject;
			mPrice = price;
		}

		public AlipayOrderInfo build() {
			try {
				return new AlipayOrderInfo(this);
			} catch (JSONException e) {
				// A JSONException from building the content surfaces as an unchecked
				// IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}
		}
	}

	/**
	 * The signed order, or "" when the private key is missing or cannot sign.
	 */
	public String getOrderInfo(String privateKey) {
		if (TextUtils.isEmpty(privateKey)) {
			return "";
		}
		StringBuilder content = new StringBuilder();
		StringBuilder order = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : mParams.entrySet()) {
				// Both strings get the same separators, so testing one is enough: "" before the
				// first pair and "&" before each later one.
				String separator = content.length() == 0 ? "" : "&";
				content.append(separator).append(param.getKey()).append('=').append(param.getValue());
				order.append(separator).append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The key is Base64 of a PKCS#8 RSA key. A key that cannot be read throws and ends in
			// the catch below, which returns "".
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(content.toString().getBytes("UTF-8"));
			// NO_WRAP keeps line breaks out of the signature before it is URL-encoded.
			String sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
			// The sign pair is added only to the returned string, after the signing, so it is not
			// part of the signed content.
			return order.append("&sign=").append(URLEncoder.encode(sign, "UTF-8")).toString();
		} catch (Exception e) {
			JoypleLogger.d(TAG + "cannot sign: " + e);
			return "";
		}
	}
}
