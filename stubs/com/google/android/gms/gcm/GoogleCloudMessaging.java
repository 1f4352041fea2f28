/*
 * Stand-in for Google Play services' GCM client (not served from Maven Central): register issues
 * a registration id for the sender ids, the same one for the same sender ids in this process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // Never throws IOException here, unlike the real register.
        return ISSUED.computeIfAbsent(packageName + Arrays.toString(senderIds),
                key -> "gcm-" + UUID.randomUUID());
    }
}
