/*
 * Models a search answer. getUsers yields the users array as models, or null when that array is
 * absent.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.annotation.PropertyName;
import com.galvano.platform.account.model.common.JoypleObject;

import java.util.List;

/**
 * The users a search found.
 */
public interface JoypleUsers extends JoypleObject {
    @PropertyName("users")
    List<JoypleFriendsInfo> getUsers();
}
