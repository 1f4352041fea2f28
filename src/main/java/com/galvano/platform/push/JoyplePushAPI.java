/*
 * Push-server endpoint URLs, each formed from the server base given by
 * GalvanoConfig.getPushServer() joined with a fixed path, and computed once when the class is
 * first loaded.
 */
package com.galvano.platform.push;

import com.galvano.platform.GalvanoConfig;

class JoyplePushAPI {
    static final String GALVANO_PUSH_SETTING_API = GalvanoConfig.getPushServer() + "/token/setting.json";
    static final String GALVANO_PUSH_LOGOUT_API = GalvanoConfig.getPushServer() + "/token/logout.json";
    static final String GALVANO_PUSH_ON_API = GalvanoConfig.getPushServer() + "/token/alarmOn.json";
    static final String GALVANO_PUSH_OFF_API = GalvanoConfig.getPushServer() + "/token/alarmOff.json";
    static final String GALVANO_PUSH_EACH_SEND_API = GalvanoConfig.getPushServer() + "/msg/insert.json";
}
