/*
 * Runs purchases through the MyCard payment SDK behind the IIabService interface. Start-up needs
 * no work: the service always reports itself initialized, init succeeds at once, inventory is
 * empty, and consume, stop, resume and pause do nothing. launchPurchaseFlow splits the payload
 * into a payment key and auth code, keeps the listener and product id, then starts the SDK pay
 * activity. The outcome arrives later through handleActivityResult, which reads that stored state,
 * so a launch must come before the result.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.android.utils.JoypleLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardIabService implements IIabService {
    private static final String TAG = "[MyCardIabService] ";
    /**
     * handleActivityResult only acts on results that carry this request code.
     */
    public static final int REQUEST_CODE_MYCARD_PAYMENT = 9999;
    private WeakReference<Context> mContextRef;
    private Activity mActivity;
    private String mProductId;
    private String mPaymentKey;
    private String mMyCardAuthCode;
    IIabCallback.OnPurchaseListener mPurchaseListener;
    private boolean isSandBoxMode = false;
    public MyCardIabService(Activity act, JSONObject marketInfos) {
        mActivity = act;
        mContextRef = new WeakReference<>(act.getApplicationContext());
        // Sandbox mode is on only when the weburl contains "dev-mycard". A missing weburl gives ""
        // from optString, which leaves production mode.
        if (marketInfos.optString("weburl").contains("dev-mycard")) isSandBoxMode = true;
    }
    @Override
    public boolean isIabServiceInitialized() {
        return true;
    }

    @Override
    public void startIabService(IIabCallback.OnInitListener listener) {
        listener.success(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "", mContextRef.get()));
    }


    @Override
    public void stopIabService() {
    }

    @Override
    public void queryInventoryAsync(boolean isQueryItemDetails, List<String> moreSkus, IIabCallback.OnQueryInventoryListener listener) {
        // MyCard lists no items and holds no purchases.
        listener.success(new IabInventory());
    }

    @Override
    public void launchPurchaseFlow(Activity act, JoypleInAppItem item, String joyplePayload, IIabCallback.OnPurchaseListener listener) {
        mPurchaseListener = listener;
        mProductId = item.getProductId();
        // The payload is comma-separated: the first part becomes the payment key and the second
        // the auth code, so "K1,A2" gives "K1" and "A2". With fewer than two parts, items.get(1)
        // throws IndexOutOfBoundsException.
        String[] extraInfos = joyplePayload.split(",");
        List<String> items = new ArrayList<String>(Arrays.asList(extraInfos));
        mPaymentKey = items.get(0);
        mMyCardAuthCode = items.get(1);
        // The SDK is built on the activity passed to the constructor, not on the act argument.
        MyCardSDK myCardSDK = new MyCardSDK(mActivity);
        myCardSDK.StartPayActivityForResult(isSandBoxMode, mMyCardAuthCode);
    }

    @Override
    public void consume(List<IabPurchase> purchases, IIabCallback.OnConsumeListener listener) {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isHandled = false;
        JoypleLogger.d(TAG+"MY CARD --- handleActivityResult!!!");
        if (requestCode == REQUEST_CODE_MYCARD_PAYMENT) {
            if (Activity.RESULT_OK == resultCode) {
                JSONObject js;
                try {
                    js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                    //交易完成
                    if ("1".equals(js.optString("returnCode"))&&"3".equals(js.optString("payResult"))){
                        IabPurchase purchase = new IabPurchase(js, mProductId, mMyCardAuthCode, 1);
                        mPurchaseListener.success(purchase);
                    } else {
                        mPurchaseListener.fail(new IabResult(6, js.optString("returnMsg"), mActivity));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A result string that is not valid JSON is reported as failure code 4 with an
                    // empty message.
                    mPurchaseListener.fail(new IabResult(4, "", mActivity));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mPurchaseListener.fail(new IabResult(1, "", mActivity));
            }
            JoypleLogger.d("mycardsdksample onActivityResult", "End");
            // Any result with this request code returns true, whatever its outcome.
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }
}
