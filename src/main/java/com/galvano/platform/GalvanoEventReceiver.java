/*
 * Gets the outcome of a platform event: its JSON result on success, or an error code and message
 * on failure.
 */
package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoEventReceiver {
    void onSuccessEvent(GalvanoEvent event, JSONObject jsonObject);

    void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
