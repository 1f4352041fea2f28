/*
 * Alipay billing backend: the constructor reads the app id, callback URL, private key and sandbox
 * flag from the market info, and startIabService creates a main-looper Handler. launchPurchaseFlow
 * builds an order string, runs the Alipay payment on a background thread and posts a PayResult
 * back to that Handler. The Handler turns the result into an IabPurchase on success or an
 * IabResult on failure, then calls the purchase listener carried inside the PayResult.
 * startIabService must run before launchPurchaseFlow, because the pay thread sends through
 * mHandler. Inventory, consume and lifecycle calls do nothing or report an empty result.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.galvano.android.utils.CryptUtil;
import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.Galvano;
import com.galvano.platform.billing.alipayutil.AlipayOrderInfo;
import com.galvano.platform.billing.alipayutil.PayResult;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayIabService implements IIabService {
	private static final String TAG = "[AlipayIabService] ";
	private Activity mActivity = null;
	private Handler mHandler = null;
	/**
	 * A value of 1 selects the sandbox environment in startIabService; optInt yields 0 when
	 * service_status is missing.
	 */
	private int mInAppMode = 0;
	private String mCallbackUrl = "";
	private String mAppId = "";
	private String mPrivateKey = "";
	
	AlipayIabService(Activity activity, JSONObject marketInfo) {
		mActivity = activity;
		mInAppMode = marketInfo.optInt("service_status");
		mCallbackUrl = marketInfo.optString("callbackurl");
		mAppId = marketInfo.optString("appid");
		mPrivateKey = marketInfo.optString("appsecret");
		// If either decryption throws, any field not yet reassigned keeps the raw value from
		// marketInfo; e.g. a failure on the key leaves mAppId decrypted and mPrivateKey
		// undecrypted.
		try {
			mAppId = CryptUtil.deCrypt(mAppId, Galvano.getClientSecret());
			mPrivateKey = CryptUtil.deCrypt(mPrivateKey, Galvano.getClientSecret());

		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}
		JoypleLogger.d(TAG + "mAppId : " + mAppId);
		JoypleLogger.d(TAG + "mCallbackUrl : " + mCallbackUrl);
	}

	@Override
	public boolean isIabServiceInitialized() {
		return mHandler != null;
	}

	@Override
	public void startIabService(IIabCallback.OnInitListener initListener) {
		if(mInAppMode == 1){
			JoypleLogger.d(TAG + "Alipay SandBox Mode");
			EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
		}
		// Bound to the main looper so listener callbacks run on the UI thread even though payV2
		// returns on the pay thread.
		mHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				PayResult resultInfo = (PayResult) msg.obj;
				JoypleLogger.d(TAG + "resultInfo : " + resultInfo.toString());
				
				if(resultInfo.isSuccess()){
					try {
						IabPurchase purchase = new IabPurchase(resultInfo);
						if(resultInfo.getPurchaseListener() != null){
							resultInfo.getPurchaseListener().success(purchase);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if(resultInfo.getPurchaseListener() != null){
						// Failure carries Alipay's result status and memo as the error code and
						// message.
						resultInfo.getPurchaseListener().fail(new IabResult(resultInfo.getResultStatus(), resultInfo.getMemo(), mActivity));
					}
				}
			}
		};
		initListener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mActivity));
	}

	@Override
	public void stopIabService() {
	}

	@Override
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener queryInventoryListener) {
		// Reports an empty inventory right away, ignoring both arguments.
		queryInventoryListener.success(new IabInventory());
	}

	@Override
	public void launchPurchaseFlow(Activity activity, final JoypleInAppItem item, String extraData, final IIabCallback.OnPurchaseListener purchaseListener) {
		AlipayOrderInfo orderInfo = new AlipayOrderInfo.Builder(mAppId, mCallbackUrl, extraData, item.getName(), item.getPrice()).build();
		// An empty string here makes the purchase fail at once without starting a thread.
		final String sendOrderInfo = orderInfo.getOrderInfo(mPrivateKey);
		if (TextUtils.isEmpty(sendOrderInfo)) {
			purchaseListener.fail(new IabResult(IabResult.ALIPAY_ERROR_PURCHASE_FAIL, "privateKey is null or empty, ", mActivity));
		} else {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(mActivity);
					// payV2 blocks until the payment ends, which is why it runs on its own thread;
					// the item and listener travel with the result inside the PayResult.
					Map<String, String> result = alipay.payV2(sendOrderInfo, true);
					Message msg = new Message();
					msg.obj = new PayResult(item, result, purchaseListener);
					mHandler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}

	@Override
	public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener consumeListener) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}
}
