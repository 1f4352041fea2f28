/*
 * Static wrappers around Facebook SDK app-event logging. ActivateApp sets the app ID and
 * initializes the SDK if needed before activating event tracking. The public LogEventWithType
 * overloads all funnel into one private method that picks the logEvent variant by whether a sum
 * value is present, while purchases go straight to logPurchase. Each log call builds a fresh
 * AppEventsLogger from the given activity.
 */
package com.galvano.platform.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.galvano.android.utils.JoypleLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class JoypleAnalyticsHelper {
	private static String TAG = "JoypleAnalyticsHelper  ";

	/**
	 * Turns the APP_EVENTS logging behavior on or off together with the SDK debug flag, so event
	 * traffic shows in the log only while debugging.
	 */
	public static void SetIsDebugEnabled(boolean enabled) {
		FacebookSdk.setIsDebugEnabled(enabled);
		if (enabled) {
			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		} else {
			FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
		}
	}

	public static void SdkInitialize(Context context) {
		// The isInitialized guard keeps repeated calls from re-initializing the SDK.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(context);
		}
	}

	public static void ActivateApp(Application application, String appId) {
		// The app ID is set on every call, before initialization, so the SDK picks up the given ID
		// when it initializes here.
		FacebookSdk.setApplicationId(appId);
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(application);
		}

		AppEventsLogger.activateApp(application);
	}

	public static void LogEventWithType(Activity activity, String eventName) {
		LogEventWithType(activity, eventName, null, null);
	}

	/**
	 * The primitive is boxed so that the private overload can use null to mean "no value"; a sum
	 * of 0.0 is still sent as a value.
	 */
	public static void LogEventWithType(Activity activity, String eventName, double valueToSum) {
		LogEventWithType(activity, eventName, Double.valueOf(valueToSum), null);
	}

	public static void LogEventWithType(Activity activity, String eventName, Bundle param) {
		LogEventWithType(activity, eventName, null, param);
	}

	public static void LogEventWithType(Activity activity, String eventName, double valueToSum, Bundle param) {
		LogEventWithType(activity, eventName, Double.valueOf(valueToSum), param);
	}

	private static void LogEventWithType(Activity activity, String eventName, Double valueToSum, Bundle parameters) {
		JoypleLogger.d(TAG + "\neventName : " + eventName + "\nvalueToSum : " + valueToSum + "\nparameters : " + parameters);
		AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(activity);
		// Null means a caller without a sum, so the event is logged with parameters only;
		// parameters themselves may be null.
		if (valueToSum == null) {
			appEventsLogger.logEvent(eventName, parameters);
		} else {
			appEventsLogger.logEvent(eventName, valueToSum, parameters);
		}
	}

	public static void LogPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency) {
		LogPurchaseWithType(activity, purchaseAmount, currency, null);
	}

	/**
	 * parameters is null when reached through the three-argument overload.
	 */
	public static void LogPurchaseWithType(Activity activity, BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		JoypleLogger.d(TAG + "\neventName : purchase"
				+ "\npurchaseAmount : " + purchaseAmount
				+ "\ncurrency : " + currency
				+ "\nparameters : " + parameters);
		AppEventsLogger logger = AppEventsLogger.newLogger(activity);
		logger.logPurchase(purchaseAmount, currency, parameters);
	}
}
