/*
 * Stand-in for the MyCard payment SDK (tw.com.mycard.paymentsdk.MyCardSDK), the member
 * MyCardIabService calls: it opens the payment screen (PaymentActivity) for an auth code, with
 * request code 9999; the screen's result reaches the game's onActivityResult.
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

public class MyCardSDK {
    static final int REQUEST_CODE = 9999;
    static final String AUTH_CODE = "authCode";
    static final String SANDBOX = "sandbox";

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void StartPayActivityForResult(boolean isSandbox, String authCode) {
        activity.startActivityForResult(new Intent(activity, PaymentActivity.class)
                .putExtra(AUTH_CODE, authCode).putExtra(SANDBOX, isSandbox), REQUEST_CODE);
    }
}
