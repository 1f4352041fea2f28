package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

/**
 * The signed-in user of a profile.
 */
public interface JoypleUser extends JoypleObject {
    /**
     * Null when userkey is missing or JSON null, never the text "null".
     */
    @PropertyName("userkey")
    String getUserKey();
}
