/*
 * Declares the calls JoypleFacebookService needs from its helper: setup, two login paths and
 * expiry, forwarding of activity results, getters for the user's id, access token and email, and
 * app event and purchase logging. Each asynchronous step answers through a
 * JoypleResultCallback<Void>, which carries no value.
 */
package com.galvano.platform.idp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.JoypleResultCallback;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * What JoypleFacebookService calls on the Facebook helper it loads by class name (FacebookImpl).
 */
public interface IFacebookHelper {
    void init(Activity activity, JoypleResultCallback<Void> callback);

    void autoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void login(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    String getFacebookUserID();

    String getFacebookAccessToken();

    String getFacebookEmail();

    void setIsDebugEnabled(boolean enabled);

    void activateApp(Activity activity, String facebookAppId);

    /**
     * valueToSum is a boxed Double, so the type admits null.
     */
    void logEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters);

    void logPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters);
}
