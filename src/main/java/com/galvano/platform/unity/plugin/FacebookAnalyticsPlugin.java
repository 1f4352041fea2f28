/*
 * Exposes static Unity entry points for Facebook analytics that delegate to JoypleFacebookService
 * with the current Unity activity. LogAppEvent parses a parameter string through UnityParams and
 * chooses between purchase logging and event logging based on which keys are present.
 */
package com.galvano.platform.unity.plugin;

import android.os.Bundle;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.idp.facebook.JoypleFacebookService;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnityParams;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalyticsPlugin extends UnityCommon {
    private static final String TAG = "[FacebookAnalyticsPlugin] ";


    public static void SetIsDebugEnabled(boolean isDebugEnabled)
    {
        JoypleLogger.v(TAG + " SetIsDebugEnabled : " + isDebugEnabled);
        JoypleFacebookService.getInstance().setIsDebugEnabled(isDebugEnabled);
    }

    public static void ActivateApp(String appId) {
        JoypleLogger.v(TAG + " Activate App ");
        JoypleFacebookService.getInstance().activateApp(UnityPlayer.currentActivity, appId);
    }


    public static void LogAppEvent(String strParams) {
        JoypleLogger.v(TAG + " LogAppEvent (" + strParams + ")");

        UnityParams unityParams = UnityParams.parse(strParams);


        // Starts empty, so events without a "parameters" object are logged with no extra
        // parameters.
        Bundle params = new Bundle();

        if(unityParams.has("parameters") == true)
        {
            UnityParams innerParams = unityParams.getParamsObject("parameters");
            // The nested object's string parameters replace the empty bundle.
            params = innerParams.getStringParams();
        }

        // "logPurchase" wins when both it and "logEvent" are present. It needs a "currency" ISO
        // code, because Currency.getInstance throws IllegalArgumentException for an unknown code.
        // new BigDecimal(double) keeps the binary expansion, so 0.99 becomes
        // 0.9899999999999999911182158029987….
        if(unityParams.has("logPurchase") == true)
        {
            JoypleFacebookService.getInstance().logPurchaseWithType(UnityPlayer.currentActivity, new BigDecimal(unityParams.getDouble("logPurchase")),
                    Currency.getInstance(unityParams.getString("currency")), params);
        }
        else if(unityParams.has("logEvent") == true)
        {
            // The presence of "valueToSum" selects the overload that also passes that amount.
            if(unityParams.has("valueToSum") == false)
            {
                JoypleFacebookService.getInstance().logEventWithType(UnityPlayer.currentActivity, unityParams.getString("logEvent"), params);
            }
            else
            {
                JoypleFacebookService.getInstance().logEventWithType(UnityPlayer.currentActivity, unityParams.getString("logEvent"), unityParams.getDouble("valueToSum"), params);
            }
        }
        else
        {
            // When neither key is present, only an error is logged; nothing is sent to Facebook.
            JoypleLogger.e(new Throwable(),TAG + "could't logPurchase or logEvent params : "+strParams);
        }
    }
}
