/* Stand-in for Google Play services' exception when the services need an update or repair. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        // errorCode is dropped; the real exception keeps it as getConnectionStatusCode.
        super(message);
    }
}
