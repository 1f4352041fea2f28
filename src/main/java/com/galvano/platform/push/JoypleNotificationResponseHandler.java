/*
 * Maps a push-server JSON reply onto a pair of events sent to a GalvanoEventReceiver. Status 1
 * reports success with the first event and the whole reply. Any other status reports failure with
 * the second event and the error object's errorCode and errorType. A transport exception reports
 * failure with code 0 and the exception message.
 */
package com.galvano.platform.push;

import com.galvano.android.http.OkHttpException;
import com.galvano.android.http.ResponseListener;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;

import org.json.JSONObject;

public class JoypleNotificationResponseHandler implements ResponseListener<JSONObject> {

    /**
     * Index 0 is the success event and index 1 the failure event, so the array needs at least two
     * entries.
     */
    private GalvanoEvent[] pairEvent;
    private GalvanoEventReceiver receiver;

    protected JoypleNotificationResponseHandler(final GalvanoEvent[] pairEvent, final GalvanoEventReceiver receiver) {
        this.pairEvent = pairEvent;
        this.receiver = receiver;
    }

    @Override
    public void onComplete(JSONObject result) {
        int returnCode = result.optInt("status");
        if (returnCode == 1) {
            this.receiver.onSuccessEvent(pairEvent[0], result);
        } else {
            JSONObject error = result.optJSONObject("error");
            int errorCode = error.optInt("errorCode");
            String errorType = error.optString("errorType");
            this.receiver.onFailedEvent(pairEvent[1], errorCode, errorType);
        }
    }

    @Override
    public void onException(OkHttpException e) {
        this.receiver.onFailedEvent(pairEvent[1], 0, e.getMessage());
    }
}
