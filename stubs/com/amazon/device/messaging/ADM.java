/*
 * Stand-in for Amazon Device Messaging's client (not served from Maven Central): startRegister
 * issues a registration id, one per process, and hands it to the app in the REGISTRATION
 * broadcast with registration_id; getRegistrationId gives it from then on.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class ADM {
    private static volatile String registrationId;

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        // Always true here; the real one is false without ADM.
        return true;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void startRegister() {
        if (registrationId == null) {
            registrationId = "adm-" + UUID.randomUUID();
        }
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .setPackage(packageName).addCategory(packageName)
                .putExtra("registration_id", registrationId));
    }
}
