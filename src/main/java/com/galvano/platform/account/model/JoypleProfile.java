/*
 * Models the profile answer. Each getter reads its named field and gives null when user_info or a
 * list is missing. The lists keep only the elements that are objects.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

import java.util.List;

/**
 * The user's profile, in the areas its request's scope names.
 */
public interface JoypleProfile extends JoypleObject {
    @PropertyName("user_info")
    JoypleUser getUserInfo();

    @PropertyName("services")
    List<JoypleService> getServices();

    @PropertyName("devices")
    List<JoypleDevice> getDevices();

    @PropertyName("games")
    List<JoypleGame> getGames();
}
