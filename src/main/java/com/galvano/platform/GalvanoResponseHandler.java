package com.galvano.platform;

import com.galvano.platform.push.JoypleNotificationResponseHandler;

/**
 * Reads the platform's answer envelope for a pair of events; the work is push's
 * JoypleNotificationResponseHandler, which reads the same envelope.
 */
public class GalvanoResponseHandler extends JoypleNotificationResponseHandler {
    public GalvanoResponseHandler(GalvanoEvent[] pairEvent, GalvanoEventReceiver receiver) {
        // Adds nothing: the event pair and receiver go to the push handler unchanged.
        super(pairEvent, receiver);
    }
}
