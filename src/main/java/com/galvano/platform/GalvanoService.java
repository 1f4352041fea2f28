package com.galvano.platform;

import org.json.JSONObject;

/**
 * A platform service that is told of the events of its server calls.
 */
public interface GalvanoService {
    void receiveEvent(GalvanoEvent event, JSONObject response);
}
