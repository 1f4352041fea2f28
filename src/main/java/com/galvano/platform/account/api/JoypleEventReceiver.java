/*
 * Hears each JoypleEvent: success brings JSON, failure an error code and type.
 */
package com.galvano.platform.account.api;

import org.json.JSONObject;

public interface JoypleEventReceiver {
    void onSuccessEvent(JoypleEvent event, JSONObject json);

    void onFailedEvent(JoypleEvent event, int errorCode, String errorType);
}
