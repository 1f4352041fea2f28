package com.galvano.platform.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives what the push services send the app: a GCM or ADM message goes to
 * JoypleNotificationHandler, and the ADM registration id goes back to JoyplePushService through
 * its RegistrationResultReceiver, the way the GCM one comes.
 */
public class JoyplePushReceiver extends BroadcastReceiver {
    static final String ADM_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    /** Registered for Amazon device messaging, whose sender permission differs from GCM's. */
    public static class ADMReceiver extends JoyplePushReceiver {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the ADM registration action is treated as a registration; every other intent is
        // read as a message.
        if (ADM_REGISTRATION.equals(intent.getAction())) {
            RegistrationResultReceiver receiver = JoyplePushService.getInstance().getReceiver();
            // With no receiver set, the registration is dropped.
            if (receiver != null) {
                // Always RESULT_OK, whatever the extras hold.
                receiver.send(Activity.RESULT_OK, intent.getExtras());
            }
        } else {
            JoypleNotificationHandler.getInstance().onReceive(context, new JoyplePushMessage(context, intent.getExtras()));
        }
    }
}
