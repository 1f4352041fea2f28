/*
 * Stand-in for Alipay's payment task (com.alipay.sdk.app.PayTask), the member AlipayIabService
 * calls: payV2 reads the signed order and answers as Alipay does ("resultStatus", "result",
 * "memo"). An order without app id, trade number or signature fails (4000); an order ends
 * cancelled (6001) unless a test's own call paid it (standin.Market.payNext), and then its result
 * holds the app payment response for the trade.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.Market;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * The activity and showLoading are ignored and no screen opens. Alipay's payV2 opens its
     * cashier and blocks the calling thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) order.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject biz = new JSONObject(order.getOrDefault("biz_content", "{}"));
            if (order.getOrDefault("app_id", "").isEmpty() || order.getOrDefault("sign", "").isEmpty()
                    || biz.optString("out_trade_no").isEmpty()) {
                return answer(result, "4000", "", "invalid order");
            }
            if (!Market.takePaid()) {
                return answer(result, "6001", "", "cancelled");
            }
            JSONObject response = new JSONObject().put("code", "10000").put("msg", "Success")
                    .put("app_id", order.get("app_id")).put("out_trade_no", biz.optString("out_trade_no"))
                    .put("trade_no", "T" + System.nanoTime())
                    .put("total_amount", biz.optString("total_amount"));
            return answer(result, "9000", new JSONObject().put("alipay_trade_app_pay_response", response).toString(), "");
        } catch (Exception e) {
            return answer(result, "4000", "", e.toString());
        }
    }

    private static Map<String, String> answer(Map<String, String> result, String status, String body, String memo) {
        result.put("resultStatus", status);
        result.put("result", body);
        result.put("memo", memo);
        return result;
    }
}
