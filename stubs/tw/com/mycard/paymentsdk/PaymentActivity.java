/*
 * Stand-in for MyCard's payment screen: it finishes at once. Unless a test's own call paid the
 * trade (standin.Market.payNext) the buyer backs out (RESULT_CANCELED). A paid trade gives
 * RESULT_OK with the result JSON under Config.PaySDK_Result: returnCode "1", payResult "3" (paid),
 * MyCard's trade number and the game's trade (facTradeSeq) that the auth code was issued for. An
 * auth code MyCard never issued gives returnCode "0".
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import standin.Market;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tradeSeq = Market.tradeSeq(String.valueOf(getIntent().getStringExtra(MyCardSDK.AUTH_CODE)));
        try {
            JSONObject result;
            if (tradeSeq == null) {
                result = new JSONObject().put("returnCode", "0").put("returnMsg", "unknown auth code");
            } else if (Market.takePaid()) {
                result = new JSONObject().put("returnCode", "1").put("payResult", "3").put("returnMsg", "")
                        .put("facTradeSeq", tradeSeq).put("myCardTradeNO", "MC" + System.nanoTime())
                        .put("paymentType", "INGAME");
            } else {
                result = null;
            }
            if (result == null) setResult(RESULT_CANCELED);
            else setResult(RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, result.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
