package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

/**
 * A game of the user's profile.
 */
public interface JoypleGame extends JoypleObject {
}
