package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

/**
 * The tokens that sign-in and the token reissue give.
 */
public interface JoypleToken extends JoypleObject {
    /**
     * Each getter returns null when its field is absent or JSON null.
     */
    @PropertyName("access_token")
    String getAccessToken();

    @PropertyName("refresh_token")
    String getRefreshToken();

    /**
     * Reads the same userkey field as JoypleUser.
     */
    @PropertyName("userkey")
    String getUserKey();
}
