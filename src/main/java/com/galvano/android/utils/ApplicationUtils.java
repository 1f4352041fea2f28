package com.galvano.android.utils;

public class ApplicationUtils {
    /**
     * Whether Google Play services is linked into the app.
     */
    public static boolean existsGoogleLib() {
        try {
            // Only shows that the classes are linked in, not that the services are usable on the
            // device.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
