package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

/**
 * A user in a friends list or a search.
 */
public interface JoypleFriendsInfo extends JoypleObject {
}
