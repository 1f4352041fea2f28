package com.galvano.platform.account.net;

import com.galvano.platform.GalvanoConfig;

/**
 * Content server endpoints that change the user's profile, built once from the configured server
 * when the class loads, like GalvanoAccounts.
 */
public class JoypleApp {
    /**
     * Read once, when the class loads: a contents server configured after that is not seen by
     * these constants.
     */
    public static final String EMAIL_CHANGE_URI = GalvanoConfig.getContentsServer() + "/v2/users/email/change";
    public static final String PROFILE_IMG_CHANGE_URI = GalvanoConfig.getContentsServer() + "/v2/users/profile-image/change";
    public static final String NICKNAME_CHANGE_URI = GalvanoConfig.getContentsServer() + "/v2/users/nickname/change";
    public static final String GREETING_CHANGE_URI = GalvanoConfig.getContentsServer() + "/v2/users/greeting/change";
    public static final String ADDITIONAL_INFO_CHANGE_URI = GalvanoConfig.getContentsServer() + "/v2/users/additional/change";
}
