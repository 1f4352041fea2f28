/*
 * Stand-in for the Facebook SDK's AppEventsLogger: every event logged is kept in memory, in order,
 * with the app id it was logged under, for tests and the example to read.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** One logged event; a purchase is named "purchase" with its amount as the value. */
    public static final class Event {
        public final String appId;
        public final String name;
        public final Double valueToSum;
        public final String currency;
        public final Bundle parameters;

        Event(String name, Double valueToSum, String currency, Bundle parameters) {
            this.appId = FacebookSdk.getApplicationId();
            this.name = name;
            this.valueToSum = valueToSum;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    public static final List<Event> events = new ArrayList<>();
    /** The app ids activateApp was called for. */
    public static final List<String> activatedApps = new ArrayList<>();

    public static void activateApp(Application application) {
        synchronized (events) {
            activatedApps.add(FacebookSdk.getApplicationId());
        }
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        add(new Event(eventName, null, null, parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        add(new Event(eventName, valueToSum, null, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // Named "purchase" here; the real logger logs a purchase as fb_mobile_purchase.
        add(new Event("purchase", purchaseAmount.doubleValue(), currency.getCurrencyCode(), parameters));
    }

    private static void add(Event event) {
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS)) {
            System.out.println("[facebook app event] " + event.name + " " + event.valueToSum + " " + event.currency + " " + event.parameters);
        }
        synchronized (events) {
            events.add(event);
        }
    }
}
