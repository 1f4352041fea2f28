/*
 * Stand-in for Google Play services' advertising id client: one advertising id per device (process),
 * which a test or the example may replace; it fails as the real one does when the services are not
 * available.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static volatile String advertisingId = UUID.randomUUID().toString();

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // No main-thread check here; the real call throws IllegalStateException when made on the
        // main thread.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SERVICE_MISSING) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesRepairableException(status, "Google Play services needs a repair");
        }
        return new Info(advertisingId);
    }
}
