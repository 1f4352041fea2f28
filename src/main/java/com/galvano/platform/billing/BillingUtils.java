/*
 * Persists payment-key to order-id pairs as a JSON array string in the common shared preferences,
 * one entry per payment key. saveLocalPayInfo adds or replaces the entry for a key and
 * getLocalPayInfo looks it up; both scan the array from its end.
 */
package com.galvano.platform.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleSharedPreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {
	private static final String TAG = "[BillingUtils] ";
	private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo";
	
	/**
	 * Ignores null or empty payment keys. Example: with [{k1,o1}] stored, saving (k1,o1) returns
	 * without writing, while saving (k1,o2) removes the old entry and appends {k1,o2}.
	 */
	public static void saveLocalPayInfo(Context context, String paymentKey, String orderId){
		if(paymentKey != null && paymentKey.length() > 0){
			SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
			String strJsonPayInfo = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");
			JSONArray jsonPayInfo = null;
			try {
				if(strJsonPayInfo.length() == 0){
					jsonPayInfo = new JSONArray();
				} else {
					jsonPayInfo = new JSONArray(strJsonPayInfo);
					for(int i = jsonPayInfo.length()-1; i >= 0; i--){
						JSONObject objInfo = jsonPayInfo.optJSONObject(i);
						if(objInfo != null){
							String localPaymentKey = objInfo.getString("payment_key");
							String localOrderId = objInfo.getString("order_id");
							if(localPaymentKey.equals(paymentKey)){
								if(localOrderId.equals(orderId)){
									return;
								} else {
									jsonPayInfo.remove(i);
									// Stops after the first match found from the end, so only one
									// older entry per key is replaced.
									break;
								}
							}
						}
					}
				}
				JSONObject objInfo = new JSONObject();
				objInfo.put("payment_key", paymentKey);
				objInfo.put("order_id", orderId);
				jsonPayInfo.put(objInfo);
			} catch (JSONException e) {
				JoypleLogger.d(TAG + "exception: " + e);
			}
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(LOCAL_SAVE_PAYINFO_KEY, jsonPayInfo.toString());
			// commit writes synchronously, so the entry is stored when this method returns.
			editor.commit();
		}
	}
	
	/**
	 * Returns the pair for the key, or null when the key is null or empty, nothing is stored, no
	 * entry matches or the JSON cannot be parsed.
	 */
	public static LocalPayInfo getLocalPayInfo(Context context, String paymentKey){
		LocalPayInfo result = null;

		if(paymentKey != null && paymentKey.length() > 0){
			SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
			String strJsonPayInfo = pref.getString(LOCAL_SAVE_PAYINFO_KEY, "");
			JSONArray jsonPayInfo = null;
			try {
				if(strJsonPayInfo.length() != 0){
					JoypleLogger.d(TAG + "localPayInfo : " + strJsonPayInfo);
					jsonPayInfo = new JSONArray(strJsonPayInfo);
					for(int i = jsonPayInfo.length()-1; i >= 0; i--){
						JSONObject objInfo = jsonPayInfo.optJSONObject(i);
						if(objInfo != null){
							String localPaymentKey = objInfo.getString("payment_key");
							if(localPaymentKey.equals(paymentKey)){
								String localOrderId = objInfo.getString("order_id");
								result = new LocalPayInfo(localPaymentKey, localOrderId);
								return result;
							}
						}
					}
				}
			} catch (JSONException e) {

			}
		}

		return result;
	}
}
